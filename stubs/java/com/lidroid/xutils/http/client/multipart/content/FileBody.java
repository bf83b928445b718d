/*
 * Stand-in for xUtils 2's FileBody (com.lidroid.xutils, not served by any registry): a file part, handed on to
 * httpmime's org.apache.http.entity.mime.content.FileBody (application/octet-stream, the file's name as filename).
 */
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

    public FileBody(File file) {
        super(file);
    }
}
