package com.lanteza.wms.dvr;

/**
 * This class is used for mapping a session timeline to a global playlist timeline. For example, 
 * if I start streaming at 4:00 AM that means that each AV packet received has an absolute time
 * value that is equivalent to my local clock.  If I'm streaming for 3 seconds this means that
 * the packet information might look like the following. First packet with time stamp of 500ms.
 * Second packet with time stamp of 1000ms. AV data that continues until 3500ms.
 * 
 * In this example, the session/packet time 500ms is equivalent to 4:00:00 AM. 3500ms is equivalent
 * to 4:00:03 AM.  This class maps the session times to the general playlist times. Using functions
 * below I can map 500ms to 0ms, 1000ms to 500ms, and 3500ms to 3000ms.
 * 
 * This allows all session's packets to be mapped to a single playlist so it looks like 1 continuous
 * stream to the user.
 */
public class DvrTimeMapper
{
    private boolean mappingEstablished = false;
    private long dvrTime = 0L;
    private long packetTime = 0L;
    private long nextDvrTime = 0L;
    
    public DvrTimeMapper(long nextDvrTime)
    {
        resetNextDvrTime(nextDvrTime);
    }
    
    /**
     * Sets the next DVR time that will be used for the next mapping between the
     * DVR timeline and the packet timeline.
     * 
     * @param nextDvrTime
     *         the next DVR time to be used used for the next mapping.
     */
    public void resetNextDvrTime(long nextDvrTime)
    {
        this.nextDvrTime = nextDvrTime;
        mappingEstablished = false;
    }
    
    /**
     * if a current mapping has not been established then this packetTime will be mapped to the
     * currently set nextDvrTime. A mapping is created between the DVR and packet timeline. The packetTime
     * is converted into a DVR time and returned.
     * 
     * @param packetTime
     *          the packet time.
     * @return
     *        the packet time converted to the DVR time.
     */
    public long getDvrTime(long packetTime)
    {
    	if (!mappingEstablished)
    	{
            setMapping(nextDvrTime, packetTime);
            mappingEstablished = true;
        }
        
    	return toDvrTime(packetTime);
    }
    
    /**
     * @return the current dvr time.
     */
    public long getDvrTime()
    {
        return dvrTime;
    }
    
    /**
     * @return
     *        the current packet time.
     */
    public long getPacketTime()
    {
        return packetTime;
    }
    
    /**
     * Converts packetTime into the corresponding DVR time from the current mapping time.
     * 
     * @param nextPacketTime
     *        the packet time that will be converted to the DVR time.
     * @return
     *        the converted DVR time.
     */
    private final long toDvrTime(long nextPacketTime)
    {
        return (nextPacketTime - packetTime) + dvrTime;
    }
    
    /**
     * Sets the current time mapping between the DVR timeline and the incoming packet timeline. Example,
     * my DVR time is currently 9:30AM but my packet time is currently 200ms. Anytime afterward a packet gets timestamped
     * with a packet time of 200ms, the corresponding DVR time will be 9:30AM.
     * 
     * @param dvrTime
     *        the current DVR time.
     * @param packetTime
     *        the current packet time.
     */
    public void setMapping(long dvrTime, long packetTime)
    {
        this.dvrTime = dvrTime;
        this.packetTime = packetTime;
        this.mappingEstablished = true;
    }
}
