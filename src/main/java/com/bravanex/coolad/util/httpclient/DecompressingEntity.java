/*
 * Base for HTTP entity wrappers whose content is decoded on read: getContent passes the wrapped
 * stream to the subclass's decoder.
 */
package com.bravanex.coolad.util.httpclient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 解压实体的基类：内容经getDecompressingInputStream读出
 */
abstract class DecompressingEntity extends HttpEntityWrapper {

	DecompressingEntity(final HttpEntity wrapped) {
		super(wrapped);
	}

	abstract InputStream getDecompressingInputStream(InputStream wrapped) throws IOException;

	@Override
	public InputStream getContent() throws IOException {
		// Each call wraps a fresh stream from the wrapped entity.
		return getDecompressingInputStream(wrappedEntity.getContent());
	}
}
