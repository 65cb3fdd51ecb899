package com.tornetia.smartcare.android.t3.helpers;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;

/**
 * Wraps a gzip encoded response entity so its content reads as the unzipped body.
 */
public class GzipCompressedEntity extends GzipDecompressingEntity {

	public GzipCompressedEntity(HttpEntity entity) {
		super(entity);
	}
}
