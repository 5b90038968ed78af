/*
 * Recorder that hands the work to native MP4 functions: open passes the name with ".mp4" added to
 * mp4Init and keeps the handle it returns, and writeFrame and close pass that handle back. The
 * base class reads a zero handle as a failed open.
 */
package com.lorbemex.suv.window;

class MP4Record extends AbsRecordHelper
{
    private String tag2 = "Hisee:MP4Record";
    private native int  mp4Init (String filename, int frameWidth, int frameHeight, int framerate, int option);
    private native void mp4WriteData (int handle, byte[] data, int length, int timestamp);
    private native void mp4Close(int handle);

    /**
     * Replaced on each open, so close() and writeFrame() act on the latest handle.
     */
    private int handle;
    public MP4Record()
    {
    }

    @Override
    public final int open(String fileName,int width, int height, int fps,
                             int option)
    {
    	
    	this.handle = mp4Init (fileName + ".mp4", width, height, fps, option);
        return this.handle;
    }

    @Override
    protected final void close()
    {
    	 mp4Close(this.handle);
    }

    @Override
    public final void writeFrame(byte[] data,int timestamp)
    {
    	// The length comes from the array, so the whole array is written as one frame.
    	mp4WriteData(this.handle, data, data.length,timestamp);
    }
}
