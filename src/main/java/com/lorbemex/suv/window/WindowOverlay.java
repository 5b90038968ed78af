/*
 * Builds a text and progress overlay inside a container. The constructor adds a full-size
 * RelativeLayout to containerView and places text views in its corners and centre, giving them ids
 * 0 to 8 so ABOVE rules can stack them. Later calls only change text, backgrounds and visibility.
 * The string codes "1", "0" and "2" select record and talk states.
 */
package com.lorbemex.suv.window;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

public final class WindowOverlay {
   RelativeLayout root;
   private Context context;
   ViewGroup parent;
   TextView recordText;
   TextView titleText;
   TextView infoText;
   TextView talkIcon;
   TextView statusText;
   TextView subText;
   TextView centerText;
   TextView bigText;
   TextView detailText;
   ProgressBar progressBar;
   float defaultTextSize;

   public WindowOverlay(Context parentContext, ViewGroup containerView) {

      this.defaultTextSize = 16F;
      this.parent = containerView;
      this.context = parentContext;
      this.root = new RelativeLayout(this.context);
      this.root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      // The root fills containerView and is attached at once; every other view goes inside it.
      this.parent.addView(this.root);
      this.recordText = new TextView(this.context);
      this.recordText.setId(0);
      // INVISIBLE keeps the view's space.
      this.recordText.setTextColor(Color.RED);
      this.recordText.setVisibility(View.INVISIBLE);
      // A fixed 143x63 pixel box at the top-right, 200 px down, shown only by setRecording("1").
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(143, 63);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.setMargins(10, 200, 0, 0);
      this.root.addView(this.recordText, params);
      this.centerText = new TextView(this.context);
      this.centerText.setId(1);
      this.centerText.setTextColor(Color.GREEN);
      RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.root.addView(this.centerText, centerParams);
      this.titleText = new TextView(this.context);
      this.titleText.setId(2);
      this.titleText.setTextColor(Color.WHITE);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Bottom-left stack: titleText at the bottom, infoText above it and subText above that.
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.setMargins(10, 0, 0, 10);
      this.root.addView(this.titleText, params);
      this.infoText = new TextView(this.context);
      this.infoText.setId(3);
      this.infoText.setTextColor(Color.BLUE);
      this.infoText.setVisibility(View.INVISIBLE);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Above titleText's id 2. infoText is INVISIBLE rather than GONE, so
      // subText stacked above it keeps its place.
      params.addRule(RelativeLayout.ABOVE, 2);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.setMargins(10, 0, 0, 6);
      this.root.addView(this.infoText, params);
      this.subText = new TextView(this.context);
      this.subText.setId(6);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ABOVE, 3);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.setMargins(10, 0, 0, 6);
      this.root.addView(this.subText, params);
      this.talkIcon = new TextView(this.context);
      this.talkIcon.setId(4);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Bottom-right stack: talkIcon, with statusText placed above it through id 4.
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.setMargins(0, 0, 10, 10);
      this.root.addView(this.talkIcon, params);
      this.statusText = new TextView(this.context);
      this.statusText.setId(5);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ABOVE, 4);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.setMargins(0, 0, 10, 6);
      this.root.addView(this.statusText, params);
      this.progressBar = new ProgressBar(this.context);
      this.progressBar.setVisibility(View.INVISIBLE);
      // A square progress indicator a quarter of the screen width, for example 270 px on a 1080 px
      // wide display; it starts hidden.
      int size = this.context.getResources().getDisplayMetrics().widthPixels / 4;
      params = new RelativeLayout.LayoutParams(size, size);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.root.addView(this.progressBar, params);
      this.bigText = new TextView(this.context);
      this.bigText.setId(7);
      // Translucent white with alpha 88/255.
      this.bigText.setTextColor(Color.argb(88, 255, 255, 255));
      this.bigText.setVisibility(View.GONE);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // centerText, progressBar and bigText are all centred in the parent and overlap.
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.root.addView(this.bigText, params);
      this.detailText = new TextView(this.context);
      this.detailText.setId(8);
      this.detailText.setTextColor(Color.GREEN);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.setMargins(10, 10, 0, 0);
      this.detailText.setVisibility(View.GONE);
   }

   public String getRecordState() {
      // isShown also needs every ancestor visible and the view attached, so "1" means the record
      // mark is actually on screen, not just VISIBLE.
      return this.recordText.isShown() ? "1" : "0";
   }

   public void setTextSize(int count) {
      // The size in sp shrinks with the window count through integer division: 1 gives 200, 4
      // gives 50 and 9 gives 22. A count of 0 throws ArithmeticException.
      this.bigText.setTextSize(200 / count);
   }

   public void setRecording(String state) {
      TextView text = this.recordText;
      int visibility;
      // Only "1" sets the rec_img background and shows the mark. Any other value hides it and
      // keeps the background; a null state throws NullPointerException.
      if(state.equals("1")) {
         text.setBackgroundResource(R.drawable.rec_img);
         text = this.recordText;
         visibility = View.VISIBLE;
      } else {
         visibility = View.INVISIBLE;
      }

      text.setVisibility(visibility);
   }

   /**
    * info goes to infoText, which starts INVISIBLE; title goes to the visible bottom-left
    * titleText.
    */
   public void setTitles(String info, String title) {
      this.infoText.setText(info);
      this.titleText.setText(title);
   }

   public void hideProgress() {
      this.progressBar.setVisibility(View.INVISIBLE);
   }

   public void setCenterText(String text) {
      this.centerText.setText(text);
   }

   /**
    * Hides the progress bar and empties every text view except bigText; visibility is left as it
    * was.
    */
   public void clearText() {
      this.hideProgress();
      this.recordText.setText("");
      this.centerText.setText("");
      this.titleText.setText("");
      this.infoText.setText("");
      this.subText.setText("");
      this.talkIcon.setText("");
      this.statusText.setText("");
      this.detailText.setText("");
   }

   public void setSubText(String text) {
      this.subText.setText(text);
   }

   /**
    * "1" and "2" set drawables and "0" a transparent colour; any other value leaves the icon
    * unchanged.
    */
   public void setTalking(String state) {
      TextView icon;
      if(state.equals("1")) {
         icon = this.talkIcon;
         icon.setBackgroundResource(R.drawable.talking);
      } else if(state.equals("0")) {
         icon = this.talkIcon;
         icon.setBackgroundResource(R.color.transparent);
      } else if(state.equals("2")) {
         this.talkIcon.setBackgroundResource(R.drawable.toolbar_microphone_sel);
      }
   }


   /**
    * String.valueOf turns null into the text "null"; bigText stays GONE unless it is made visible.
    */
   public void setBigText(String text) {
      this.bigText.setText(String.valueOf(text));
   }
}
