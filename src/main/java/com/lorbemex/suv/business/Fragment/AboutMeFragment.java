/*
 * Builds a profile and settings screen from the about_me layout and sends every registered click
 * to one onClick handler. The handler either slides between the main page and two sub-pages
 * (settings and usage help) or shows a short toast; ids with no case of their own fall to the
 * default toast. The three page fields are filled in onCreateView, so onClick depends on that
 * having run first.
 */
package com.lorbemex.suv.business.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.AppUpdata;
import com.lorbemex.suv.util.ViewAnimator;

public class AboutMeFragment extends Fragment implements OnClickListener {
	/**
	 * The three pages that onClick swaps. Opening a sub-page slides the main page out to the left,
	 * and the sub-page's back button restores the main page with a plain show and hide.
	 */
	LinearLayout setPage, usingHelpPage, mainPage;
	TextView versionText;
	ImageView hardDecodeSwitch;
	public MoreInfoListener listener = null;

	boolean expanded = false;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.set_layout:
			ViewAnimator.animateHideToLeft(mainPage);
			ViewAnimator.animateShowFromRight(setPage);
			break;
		case R.id.set_back_button:
			ViewAnimator.animateShow(mainPage);
			ViewAnimator.animateHide(setPage);
			break;
		case R.id.share_manager_layout:
			Toast.makeText(getActivity(), "未实现", Toast.LENGTH_SHORT).show();
			break;
		case R.id.using_help_layout:
			ViewAnimator.animateHideToLeft(mainPage);
			ViewAnimator.animateShowFromRight(usingHelpPage);
			break;
		case R.id.using_help_back_button:
			ViewAnimator.animateShow(mainPage);
			ViewAnimator.animateHide(usingHelpPage);
			break;
		case R.id.contact_us_layout:
			// Contact-us is registered as a click target, but this case does nothing.
			break;
		case R.id.hard_decode_switch:
			Toast.makeText(getActivity(), "暂不支持", Toast.LENGTH_SHORT).show();
			break;
		case R.id.version_layout:
			Toast.makeText(getActivity(), "已是最新版本", Toast.LENGTH_SHORT).show();
			break;
		case R.id.cancellation_text:
			Toast.makeText(getActivity(), "尚未登陆，无法注销", Toast.LENGTH_SHORT).show();
			break;
		// Reached by add_device_layout, device_preview_layout, common_problem_layout and
		// login_img, which are registered below but have no case.
		default:
			Toast.makeText(getActivity(), "未实现", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the fragment manager attaches the returned view to the
		// container, not this method.
		View view = View.inflate(getActivity(), R.layout.about_me, null);
		LinearLayout layout;

		layout = (LinearLayout) view.findViewById(R.id.set_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.share_manager_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.using_help_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.contact_us_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.add_device_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.device_preview_layout);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.common_problem_layout);
		layout.setOnClickListener(this);

		((ImageView) view.findViewById(R.id.login_img)).setOnClickListener(this);

		((ImageView) view.findViewById(R.id.set_back_button)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.using_help_back_button)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.cancellation_text)).setOnClickListener(this);

		versionText = (TextView) view.findViewById(R.id.version_text);
		// The label shows the version name read through AppUpdata when the view is created, so it
		// is not refreshed later.
		versionText.setText("Version: " + AppUpdata.getVersionName(getActivity()));

		hardDecodeSwitch = (ImageView) view.findViewById(R.id.hard_decode_switch);
		hardDecodeSwitch.setOnClickListener(this);

		// Looked up last; onClick needs these before any page switch can animate them.
		setPage = (LinearLayout) view.findViewById(R.id.about_me_set);
		usingHelpPage = (LinearLayout) view.findViewById(R.id.about_me_using_help);
		mainPage = (LinearLayout) view.findViewById(R.id.about_me_layout);

		return view;
	}
}
