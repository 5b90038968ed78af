/*
 * Callbacks a host gives DevListFragment so it can toggle the bottom bar and open the album.
 */
package com.lorbemex.suv.business.Fragment;

public interface MoreInfoListener {
	public void showBottomBar();
	public void hideBottomBar();
	public void showAlbum();

}
