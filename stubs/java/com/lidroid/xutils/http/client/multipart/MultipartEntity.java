/*
 * Stand-in for xUtils 2's MultipartEntity (com.lidroid.xutils, not served by any registry): hands on to
 * httpmime's multipart/form-data entity (org.apache.http.entity.mime, strict mode, random boundary), so it is an
 * org.apache.http.HttpEntity for HttpPost.setEntity; addPart(String, ContentBody) adds one form part.
 */
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity() {
        super();
    }

    public void addPart(String name, ContentBody contentBody) {
        super.addPart(name, contentBody);
    }
}
