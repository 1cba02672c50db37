/*
 * Audio stream source, with nothing beyond the base's stream reference and log-stop flag.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
