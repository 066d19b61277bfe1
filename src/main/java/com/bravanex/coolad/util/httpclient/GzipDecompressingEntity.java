package com.bravanex.coolad.util.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GzipDecompressingEntity extends DecompressingEntity {

	/**
	 * Creates a new {@link GzipDecompressingEntity} which will wrap the
	 * specified {@link HttpEntity}.
	 *
	 * @param entity
	 *            the non-null {@link HttpEntity} to be wrapped
	 */
	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	@Override
	InputStream getDecompressingInputStream(InputStream wrapped) throws IOException {
		return new GZIPInputStream(wrapped);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Always returns <code>null</code> since no <code>Content-Encoding</code>
	 * is applied after decompression.
	 * </p>
	 */
	@Override
	public Header getContentEncoding() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.HttpEntity#getContentLength()
	 */
	@Override
	public long getContentLength() {
		return -1;
	}

}
