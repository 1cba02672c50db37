/*
 * Lets callers set the overlay frame drawn at a numbered overlay index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame);
}
