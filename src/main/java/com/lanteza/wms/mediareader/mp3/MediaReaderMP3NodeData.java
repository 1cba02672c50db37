/*
 * Declares no members, so instances carry no state.
 */
package com.lanteza.wms.mediareader.mp3;

public class MediaReaderMP3NodeData
{
}
