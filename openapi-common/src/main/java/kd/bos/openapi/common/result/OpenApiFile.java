/*
 * Immutable holder for one uploaded file: its name, content type, a Base64 flag and the raw bytes.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

/**
 * 请求中上传的文件；base64为true时data是Base64文本的字节
 */
public class OpenApiFile implements Serializable {

    private static final long serialVersionUID = -2650918835311190617L;

    private final String fileName;
    private final String contentType;
    private final boolean base64;
    private final byte[] data;

    public OpenApiFile(String fileName, String contentType, boolean base64, byte[] data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.base64 = base64;
        // The array is kept as given, and getData returns that same array, so a write to it by any
        // holder is seen by all.
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isBase64() {
        return base64;
    }

    public byte[] getData() {
        return data;
    }
}
