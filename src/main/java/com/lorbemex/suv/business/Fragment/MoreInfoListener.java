package com.lorbemex.suv.business.Fragment;

public interface MoreInfoListener {
	public void hideMoreInfo();
	public void refreshDevices();
	public void openAlbum();

}
