/*
 * Shows four help images in a ViewFlipper and pages through them with horizontal flings, with a
 * row of dots marking the current page. onCreate decodes the images from raw resources into the
 * four ImageViews and builds the dots. onTouchEvent passes touches to a GestureDetector, whose
 * onFling moves the flipper and the highlighted dot together. Paging wraps at both ends, and
 * currentPage follows the flipper's position.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ppyum.Hisee2.R;

/**
 * Help screen that pages through help images with swipe gestures.
 */
public class HelpActivity extends Activity implements GestureDetector.OnGestureListener{
	ViewFlipper flipper;
	ImageView[] dotViews;
	int currentPage=0;
	GestureDetector gestureDetector;
	LinearLayout dotsLayout;
	Button returnButton;
	
	ImageView firstImage;
	ImageView secondImage;
	ImageView thirdImage;
	ImageView fourthImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helper);
		
		
		firstImage =(ImageView) findViewById(R.id.image1);
		secondImage =(ImageView) findViewById(R.id.image2);
		thirdImage =(ImageView) findViewById(R.id.image3);
		fourthImage =(ImageView) findViewById(R.id.image4);
		
		BitmapFactory.Options opt=new BitmapFactory.Options();
		// Decoding uses a 100 KB scratch buffer and RGB_565, which stores two bytes per pixel
		// instead of four, to keep the four bitmaps smaller.
		opt.inTempStorage=new byte[100*1024];
		opt.inPreferredConfig=Bitmap.Config.RGB_565;
		opt.inPurgeable=true;
		opt.inInputShareable=true;
		ImageView[] imgItems={
				firstImage,secondImage,thirdImage,fourthImage
		};
		for (int i = 0;i < 4;i++) {
			// helpImageIds is a field initializer, so it is set at construction and already filled
			// here, even though it is declared further down.
			Bitmap imageBitmap=BitmapFactory.decodeStream(getResources().openRawResource(helpImageIds[i]),null,opt);
			imgItems[i].setImageBitmap(imageBitmap);
		}
		flipper=(ViewFlipper) findViewById(R.id.flipper_1);
		dotsLayout=(LinearLayout) findViewById(R.id.layout_11);
		returnButton=(Button) findViewById(R.id.button_helper_return);
		returnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The image references are dropped and a garbage collection is requested before
				// finishing.
				firstImage=null;
				secondImage=null;
				thirdImage=null;
				fourthImage=null;
				System.gc();
				finish();
			}
		});
		dotViews=new ImageView[5];
		gestureDetector=new GestureDetector(this);
		// One dot per page; the first starts highlighted for page 0.
		for(int i=0;i<4;i++){
			ImageView dotView=new ImageView(this);
			dotViews[i]=dotView;
			dotView.setBackgroundResource(R.drawable.dot1);
			if(i==0){
				dotViews[0].setBackgroundResource(R.drawable.dot2);
			}
			dotsLayout.addView(dotView);
		}
	}
	
	int[] helpImageIds={
			R.drawable.help1,R.drawable.help2,R.drawable.help3,R.drawable.help4
	};
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		//right to left
		if(e1.getX() > e2.getX()){ 
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
			flipper.showNext();
			// Moving past the last page wraps: from page 3, currentPage becomes 4, so dot 3 is
			// cleared and page 0's dot is lit, matching showNext wrapping to the first child.
			currentPage++;
			if(currentPage>0&&currentPage<4){
				dotViews[currentPage].setBackgroundResource(R.drawable.dot2);
				dotViews[currentPage-1].setBackgroundResource(R.drawable.dot1);
			}else{
				dotViews[currentPage-1].setBackgroundResource(R.drawable.dot1);
				currentPage = 0;
				dotViews[currentPage].setBackgroundResource(R.drawable.dot2);
				
			}
			return true;
		}else if(e1.getX() < e2.getX()){ //left to right
			flipper.setInAnimation(AnimationUtils.loadAnimation( this, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			flipper.showPrevious();
			// Going back from page 0 gives -1, which wraps to page 3 the same way.
			currentPage--;
			if(currentPage>=0 && currentPage<4){
				dotViews[currentPage].setBackgroundResource(R.drawable.dot2);
				dotViews[currentPage+1].setBackgroundResource(R.drawable.dot1);
			}else{
				dotViews[currentPage+1].setBackgroundResource(R.drawable.dot1);
				currentPage = 3;
				dotViews[currentPage].setBackgroundResource(R.drawable.dot2);
				
			}
			
			return true;
		}
		// A fling with no horizontal movement is not handled.
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {

	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the activity receives go to the detector, which calls onFling on a swipe.
		return this.gestureDetector.onTouchEvent(event);
	}
}
