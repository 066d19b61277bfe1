package com.bravanex.coolad.util.httpclient;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class GzipDecompressingEntityTest {

    @Test
    public void readsAGzipBodyBackToItsBytes() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write("{\"id\":\"7\"}".getBytes("UTF-8"));
        }
        GzipDecompressingEntity entity = new GzipDecompressingEntity(new ByteArrayEntity(gzipped.toByteArray()));
        assertEquals("{\"id\":\"7\"}", EntityUtils.toString(entity, "UTF-8"));
        assertEquals(-1, entity.getContentLength());
    }
}
