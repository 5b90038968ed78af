/*
 * Streams a multipart/form-data body for Apache HttpClient. loadParamsGetFileLength turns the
 * query parameters into text parts and remembers the file. getDataLength gives the total byte
 * count, and writeTo writes the text parts, the file in 2048-byte chunks and the closing boundary
 * while reporting progress. loadParamsGetFileLength must succeed before the other two are called.
 */
package com.lorbemex.suv.d.a.upload;

import com.lorbemex.suv.net.http.QueryParam;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentProducer;

public final class UploadProducer implements ContentProducer {
    public interface ProgressListener {
        void onProgress(long lenOfUpload, long lenOfFile);
    }

    private ProgressListener listener;
    public String filePath;
    public long fileLength;
    /**
     * Ordered text pieces of the body. After loading, the second-to-last piece is the file's part
     * header and the last is the closing boundary.
     */
    public ArrayList<String> parts = new ArrayList<String>();

    public UploadProducer(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Fixed boundary used in every part; a content-type header for this body must name the same
     * value.
     */
    public static String getBoundary() {
        return "SoMeTeXtWeWiLlNeVeRsEe";
    }

    // Every param but the last becomes a form field; the last one names the file (its value is the
    // path). parts ends with the file's header and then the closing boundary, as writeTo expects.
    // Returns false when there are no params or the file is missing.
    public final boolean loadParamsGetFileLength(List<QueryParam> params) {
        if (params.isEmpty()) {
            return false;
        }
        QueryParam fileParam = params.get(params.size() - 1);
        // Example: params (a=1, file=/x/p.jpg) give one part for a, a header naming p.jpg, and the
        // closing line.
        File file = new File(fileParam.value);
        if (!file.isFile()) {
            return false;
        }
        // Cleared only after both checks pass, so a failed call leaves earlier parts untouched.
        parts.clear();
        for (int i = 0; i < params.size() - 1; ++i) {
            parts.add("--" + getBoundary() + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + params.get(i).name + "\"\r\n\r\n"
                    + params.get(i).value + "\r\n");
        }
        parts.add("--" + getBoundary() + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fileParam.name + "\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        parts.add("\r\n--" + getBoundary() + "--\r\n");
        filePath = file.getPath();
        fileLength = file.length();
        return true;
    }

    // The exact number of bytes writeTo writes: every part plus the file.
    public final long getDataLength() {
        long length = fileLength;
        for (int i = 0; i < parts.size(); ++i) {
            // Uses the same default-charset getBytes as writeTo, so the count matches what is
            // written.
            length += parts.get(i).getBytes().length;
        }
        return length;
    }

    // Writes every part but the last, then the file, then the closing part.
    @Override
    public final void writeTo(OutputStream os) throws IOException {
        long lenOfUpload = 0;

        // The file header is the part at size-2, so this loop writes it right before the file
        // bytes.
        for (int i = 0; i < parts.size() - 1; ++i) {
            os.write(parts.get(i).getBytes());
            lenOfUpload += parts.get(i).getBytes().length;
        }

        if (filePath != null) {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            try {
                byte[] buffer = new byte[2048];
                int size;
                while ((size = fileInputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, size);
                    lenOfUpload += size;
                    if (listener != null) {
                        // The first value counts the part bytes already written as well as the
                        // file bytes; the second value is the file length alone.
                        listener.onProgress(lenOfUpload, fileLength);
                    }
                }
            } finally {
                fileInputStream.close();
            }
        }

        FileLogger.logDebug("MPProducer", "upload length = " + lenOfUpload + "+" + parts.get(parts.size() - 1).getBytes().length + ":" + this.fileLength);

        // Needs parts to be non-empty. The output stream is closed here, and a final progress call
        // then reports the full file length.
        os.write(parts.get(parts.size() - 1).getBytes());
        os.close();
        if (listener != null) {
            listener.onProgress(this.fileLength, this.fileLength);
        }
    }
}
