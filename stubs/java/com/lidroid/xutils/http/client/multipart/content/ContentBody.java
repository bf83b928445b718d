/*
 * Stand-in for xUtils 2's ContentBody (com.lidroid.xutils, not served by any registry): the body of one multipart
 * part, the same contract as httpmime's org.apache.http.entity.mime.content.ContentBody.
 */
package com.lidroid.xutils.http.client.multipart.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
