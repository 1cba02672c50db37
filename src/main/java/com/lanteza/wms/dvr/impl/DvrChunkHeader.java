/*
 * Holds one RTPPacketFragment as a chunk's header data; it stays null until setHeaderData is
 * called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class DvrChunkHeader {

    private RTPPacketFragment headerData = null;

    public RTPPacketFragment getHeaderData() {
        return headerData;
    }

    public void setHeaderData(RTPPacketFragment headerData) {
        this.headerData = headerData;
    }
}
