package com.lorbemex.suv.d.a.upload;

import com.lorbemex.suv.util.FileLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.entity.ContentProducer;

public final class UploadProducer implements ContentProducer {
    public interface ProgressListener {
        void onProgress(long lenOfUpload, long lenOfFile);
    }

    private ProgressListener listener;
    public String filePath;
    public long fileLength;
    public ArrayList<String> parts = new ArrayList<String>();

    public UploadProducer(ProgressListener listener) {
        this.listener = listener;
    }

    public static String getBoundary() {
        return "SoMeTeXtWeWiLlNeVeRsEe";
    }

    // Writes every part but the last, then the file, then the closing part.
    @Override
    public final void writeTo(OutputStream os) throws IOException {
        long lenOfUpload = 0;

        for (int i = 0; i < parts.size() - 1; ++i) {
            os.write(parts.get(i).getBytes());
            lenOfUpload += parts.get(i).getBytes().length;
        }

        if (filePath != null) {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[2048];
            int size;
            while ((size = fileInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, size);
                lenOfUpload += size;
                if (listener != null) {
                    listener.onProgress(lenOfUpload, fileLength);
                }
            }
        }

        FileLogger.logDebug("MPProducer", "upload length = " + lenOfUpload + "+" + parts.get(parts.size() - 1).getBytes().length + ":" + this.fileLength);

        os.write(parts.get(parts.size() - 1).getBytes());
        os.close();
        if (listener != null) {
            listener.onProgress(this.fileLength, this.fileLength);
        }
    }
}
