package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RequestProcessData
{

	private static void logErrorAndRemoveClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(189, "Y\u007fk!a$,6('3h $(#?<*3%~s?<:;17={?17:.5b ++(\"+=#$\"c"));
		if (vhost != null && client != null)
			vhost.removeClient(client.getClientId());
	}
	
	public static final long TIMEROLLOVERSLOP = 250;
	
	public static void processNextRequest(
		IVHost vhost,
		Client client,
		ByteBuffer data,
		int dataIdx,
		int dataLen,
		List<RequestFunction> functions)
	{
		boolean logProcessOutput = false;

		try
		{
			AMFObj amfObj = null;
			RequestFunction function = null;

			byte leftOverData[] = client.getLeftOverData();
			int leftOverLen = client.getLeftOverMissing();
			client.clearLeftOverData();

			data.position(0);
			int dataIdxStart = dataIdx;

			byte[] dataBuffer = data.array();

			int arrayCnt = 1;
			if (leftOverData != null)
			{
				if (leftOverLen > 0 && leftOverLen <= dataLen)
				{
					if (leftOverLen < dataLen)
						arrayCnt = 2;
					else
						arrayCnt = 1;
				}
				else
					arrayCnt = 1;
			}
			else
				arrayCnt = 1;

			ContentChunk contentArray[] = new ContentChunk[arrayCnt];

			if (leftOverData != null)
			{
				if (leftOverLen > 0 && leftOverLen <= dataLen)
				{
					contentArray[0] = new ContentChunk();
					contentArray[0].myDataLen = leftOverData.length + leftOverLen;
					contentArray[0].myData = new byte[contentArray[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentArray[0].myData, 0, leftOverData.length);
					System.arraycopy(dataBuffer, dataIdxStart, contentArray[0].myData, leftOverData.length, leftOverLen);

					if (arrayCnt > 1)
					{
						contentArray[1] = new ContentChunk();
						contentArray[1].myDataLen = dataIdxStart + dataLen;
						contentArray[1].myData = dataBuffer;
						contentArray[1].index = dataIdxStart + leftOverLen;
					}
				}
				else
				{
					contentArray[0] = new ContentChunk();
					contentArray[0].myDataLen = leftOverData.length + dataLen;
					contentArray[0].myData = new byte[contentArray[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentArray[0].myData, 0, leftOverData.length);
					System.arraycopy(dataBuffer, dataIdxStart, contentArray[0].myData, leftOverData.length, dataLen);
				}
			}
			else
			{
				contentArray[0] = new ContentChunk();
				contentArray[0].myDataLen = dataIdxStart + dataLen;
				contentArray[0].myData = dataBuffer;
				contentArray[0].index = dataIdxStart;
			}

			Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> clientPartialFunctions = client.getPartialFunctions();

			for (Integer key : clientPartialFunctions.keySet())
			{
				partialFunctions.put(key, clientPartialFunctions.get(key));
				functions.add(clientPartialFunctions.get(key));
			}

			client.clearPartialFunctions();

			List<AMFObj> reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			int receiveChunkSize = client.getReceiveChunkSize();

			IMediaStream stream = null;
			int lastSrc = -1;
			int amfObjWmsNumber = -1;
			int headerSize = -1;

			int missingByteLen = 0;

			int incHeaderSize = 0;

			int amfObjSrc = 0;
			int amfObjType = 0;
			int amfObjSize = 0;

			for (int i = 0; i < contentArray.length; i++)
			{
				dataIdx = contentArray[i].index;
				dataBuffer = contentArray[i].myData;
				dataLen = contentArray[i].myDataLen;

				int tmpIdx = 0;

				int _insamfObjWmsNumber = 0;
				do
				{
					tmpIdx = dataIdx;
					missingByteLen = 0;

					// the two top bits of the first header byte select the header length
					headerSize = 1;
					switch (dataBuffer[dataIdx] & 0xc0)
					{
						case 0:
							headerSize = 12;
							break;

						case 64:
							headerSize = 8;
							break;

						case 128:
							headerSize = 4;
							break;

						case 192:
							headerSize = 1;
							break;

						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.copyValueOf(222, "+1+/-4*");
							String hexString = "";
							int bLen = 128;
							if (tmpIdx >= 0)
							{
								if (bLen > dataLen - tmpIdx)
									bLen = dataLen - tmpIdx;
								if (bLen > 0)
									hexString = BufferUtils.encodeHexString(dataBuffer, tmpIdx, bLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
								Base64.valueOf("Jhn+dhokuc2;wy\u007frvm ", 8) + client.getClientId() + ":" + flashVer + FileChunk.copyValueOf(3, "*>%.") + (dataBuffer[dataIdx] & 0xc0) + Base64.valueOf("19", 56) + hexString );
							if (!logProcessOutput)
								logProcessOutput = true;

							logErrorAndRemoveClient(vhost, client);
							break;
					}

					incHeaderSize = 0;
					_insamfObjWmsNumber = dataBuffer[dataIdx] & 0x3f;
					
					// numbers 0 and 1 mean the real number follows in one or two extra bytes
					if (_insamfObjWmsNumber <= 1)
					{
						dataIdx++;
						incHeaderSize += _insamfObjWmsNumber + 1;
						if (dataIdx + incHeaderSize > dataLen)
						{
							dataIdx = tmpIdx;
							break;
						}
						_insamfObjWmsNumber = 64 + BufferUtils.byteArrayToInt(dataBuffer, dataIdx, incHeaderSize, true);
						dataIdx += incHeaderSize - 1;
					}

					if (amfObjWmsNumber != _insamfObjWmsNumber)
					{
						if (_insamfObjWmsNumber < reqAMFObjs.size())
							amfObj = reqAMFObjs.get(_insamfObjWmsNumber);
						else
							amfObj = null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(_insamfObjWmsNumber, client.getObjectEncoding());
							while (reqAMFObjs.size() <= _insamfObjWmsNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(_insamfObjWmsNumber, amfObj);
						}
						amfObjWmsNumber = _insamfObjWmsNumber;
					}


					if (dataIdx + headerSize + incHeaderSize > dataLen)
					{
						dataIdx = tmpIdx;
						break;
					}

					dataIdx++;
					long timecode = -1;

					if (headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(dataBuffer, dataIdx, 3, false);
						amfObj.setLongTimecode((timecode == 0xffffff));
						dataIdx += 3;
					}
					if (headerSize >= 8)
					{
						amfObjSize = BufferUtils.byteArrayToInt(dataBuffer, dataIdx, 3, false);
						dataIdx += 3;

						amfObj.setSize(amfObjSize);

						int amfObjTypeTmp = dataBuffer[dataIdx] & 0xFF;
						dataIdx += 1;
						amfObj.setType(amfObjTypeTmp);
					}
					if (headerSize == 12)
					{
						amfObjSrc = BufferUtils.byteArrayToInt(dataBuffer, dataIdx, 4, true);
						dataIdx += 4;
						amfObj.setSrc(amfObjSrc);
					}


					if (amfObj.isLongTimecode())
					{
						if (dataIdx + 4 > dataLen)
						{
							dataIdx = tmpIdx;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(dataBuffer, dataIdx, 4, false);
						dataIdx += 4;
					}
					amfObjSrc = amfObj.getSrc();
					amfObjType = amfObj.getType();

					int chunkLen = receiveChunkSize;

					if (headerSize >= 4)
						amfObj.clearByteContainer();

					missingByteLen = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (missingByteLen < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.copyValueOf(33, "tlhjjqi");
						String hexString = "";
						int bLen = 128;
						if (tmpIdx >= 0)
						{
							if (bLen > dataLen - tmpIdx)
								bLen = dataLen - tmpIdx;
							if (bLen > 0)
								hexString = BufferUtils.encodeHexString(dataBuffer, tmpIdx, bLen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(
							Base64.valueOf("\t-)n-<>18t&?-=yr804;14{",75) + client.getClientId() + ":" + flashVer + Base64.valueOf("6z",63) + headerSize		+ ":" + amfObj.getByteContainerLevel() + ":" + hexString);
						if (!logProcessOutput)
							logProcessOutput = true;
						logErrorAndRemoveClient(vhost, client);
						missingByteLen = 0;
					}

					if (chunkLen > missingByteLen)
						chunkLen = missingByteLen;

					if (dataIdx + chunkLen > dataLen)
					{
						missingByteLen = chunkLen - (dataLen - dataIdx);
						dataIdx = tmpIdx;

						break;
					}

					if (timecode != -1)
					{
						if (headerSize < 12 && amfObj.isLongTimecode() == false)
							amfObj.setTimecode(timecode);
					}
					else
						timecode = amfObj.getTimecode();

					if (amfObj.isByteContainerEmpty())
					{
						long absTimecode = amfObj.getAbsTimecode();

						String timeCodeState = "";
						
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							timeCodeState = Base64.valueOf("gcci", 43);
						}
						else if (headerSize == 12)
						{
							long absTimeCodeWithoutTimeCode = absTimecode & 0xFFFFFFFFFF000000L;
							long absTimecodeOnlyTimecode = absTimecode & 0xFFFFFF;
							// the 24-bit timecode wrapped around shortly after a rollover
							if (absTimeCodeWithoutTimeCode > 0 && absTimecodeOnlyTimecode <= TIMEROLLOVERSLOP && timecode >= 0x1000000L - TIMEROLLOVERSLOP)
							{
								long newAbsTimecode = (absTimeCodeWithoutTimeCode - 0x1000000L + timecode);

								amfObj.setAbsTimecodeLong(newAbsTimecode);
								timeCodeState = Base64.valueOf("rcnzm", 133);

								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(
									Base64.valueOf("O{n5$17\u00147)$-:9\u000f-9/up%;>1693=y8:?6*-!\")yd*0!$s",189) + absTimeCodeWithoutTimeCode + FileChunk.copyValueOf(112, "p\":<&!l") + absTimecodeOnlyTimecode + FileChunk.copyValueOf(4, "$kcp2") + timecode + FileChunk.copyValueOf(3, "#eal=") + newAbsTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								if (absTimecode == 0)
									amfObj.setTimecode(timecode);
								timeCodeState = Base64.valueOf("nvpru", 2205);
							}
						}
						else
						{
							amfObj.incAbsTimecode(timecode);
							timeCodeState = FileChunk.copyValueOf(56, "qwy");
						}
					}
					// add data to buffer

					
					List<AMFObjChunk> amfObjChunks = null;
					AMFObjChunk amfObjChunk = null;
					amfObj.addChunk(dataBuffer, dataIdx, chunkLen);
					amfObj.incByteContainerLevel(chunkLen);
					boolean onChunkAdded = amfObj.isByteContainerFull();
					if (onChunkAdded)
					{
						amfObjChunks = amfObj.getChunks();

						if (amfObjChunks.size() > 0)
							amfObjChunk = amfObjChunks.get(0);

						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					if (onChunkAdded)
					{
						if ((amfObjType == 8 || amfObjType == 9 || amfObjType == 18 || amfObjType == 15) && (amfObjSrc > 0))
						{
							if (amfObjSrc != lastSrc)
							{
								stream = streams.getStream(client, amfObjSrc);
								lastSrc = amfObjSrc;
							}
						
							if (stream != null)
							{
								IClient chechClient = stream.getClient();
								if (chechClient != null)
								{
									if (chechClient.getClientId() !=  client.getClientId())
										stream = null;
								}
							}
								
							if (stream != null)
							{
								int size = amfObj.getSize();

								if (amfObjType == 8)
								{
									stream.setAudioSize(size);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									for (AMFObjChunk chunk : amfObjChunks)
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (amfObjType == 9)
								{
									stream.setVideoSize(size);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									for (AMFObjChunk chunk : amfObjChunks)
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (amfObjType == 18 || amfObjType == 15)
								{
									stream.setDataType(amfObjType);
									stream.setDataSize(size);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									for (AMFObjChunk chunk : amfObjChunks)
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								}

								int bytesIn = size + headerSize + (size / receiveChunkSize);

								client.incrementMediaInBytes(bytesIn);
								stream.incrementMediaInBytes(bytesIn);
								
							}
							else
							{
								lastSrc = -1;
							}

						}
						
						if (amfObjType != 8 && amfObjType != 9)
						{

							if (amfObjType == 1)
							{
								if (amfObjChunk != null)
									receiveChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (amfObjType == 3)
							{
								int timeVal = 0;
								if (amfObjChunk != null)
								{
									timeVal = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								}
							}
							else if (amfObjType == 4)
							{
								int messageType = 0;

								if (amfObjChunk != null)
									messageType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);

								if (messageType == 3)
								{
									int strmId = 0;
									int bufLen = 0;

									if (amfObjChunk != null)
									{
										strmId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
										bufLen = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
									}

									if (strmId == 0)
									{
										client.setBufferTime(bufLen);
									}
									else
									{

										AMFDataList results = new AMFDataList();

										results.add(new AMFDataItem(FileChunk.copyValueOf(4, "w`rE}oln~Ygbu")));
										results.add(new AMFDataItem(0.0));
										results.add(new AMFDataItem()); //null
										results.add(new AMFDataItem((double) bufLen));

										byte cmdBytes[] = results.serialize();

										RequestFunction cmdFunc = new RequestFunction();
										cmdFunc.setSize(cmdBytes.length);
										cmdFunc.setSrc(strmId);
										cmdFunc.setType(0x14);
										cmdFunc.setTimecode(amfObj.getAbsTimecode());
										cmdFunc.setWmsNumber(amfObjWmsNumber);
										cmdFunc.addData(cmdBytes, 0, cmdBytes.length);
										functions.add(cmdFunc);
									}
								}
								else if (messageType == 6)
								{
									int timeVal = 0;
									if (amfObjChunk != null)
										timeVal = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

									byte pingBytes[] = new byte[
										] {
											0x2,
											0x0,
											0x0,
											0x0,
											0x0,
											0x0,
											0x6,
											0x4,
											0x0,
											0x0,
											0x0,
											0x0,
											0x0,
											0x7,
											(byte) (0xff & timeVal >> 24),
											(byte) (0xff & timeVal >> 16),
											(byte) (0xff & timeVal >> 8),
											(byte) (0xff & timeVal)};
									ResponseFunction pingFunction = new ResponseFunction(client);
									pingFunction.addBytes(pingBytes);
									client.getRespFunctions().add(pingFunction);
								}
								else if (messageType == 7)
								{
									int timeVal = 0;
									if (amfObjChunk != null)
										timeVal = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

									client.handlePingResult(timeVal, true);
								}
							}
							else if (
								amfObjType == 0x14
									|| amfObjType == 0x11
									|| amfObjType == 0x12
									|| amfObjType == 0x0F
									|| amfObjType == 0x13
									|| amfObjType == 0x10)
							{

								Integer currentAmfObjWmsNumber = new Integer(amfObjWmsNumber);
								function = partialFunctions.get(currentAmfObjWmsNumber);

								if (amfObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.copyValueOf(-45, "&:>88/7");
									String hexString = "";
									int bLen = 0;

									if (tmpIdx >= 0 && amfObjChunk != null)
										hexString = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
										FileChunk.copyValueOf(231, "\u001d-;%k?$4*4q4&:6\">77zs?17:nu8")	+ client.getClientId() + ":" + flashVer + FileChunk.copyValueOf(-117, "\"6-zv`t(") + amfObjType + Base64.valueOf("k?$4*j", 459) + amfObj.getSize() + ":" + hexString);
									if (!logProcessOutput)
										logProcessOutput = true;
								}

								boolean newMsg = (function == null);
								if (!newMsg)
									newMsg = true;

								if (newMsg)
								{
									function = new RequestFunction();
									function.setSize(amfObj.getSize());
									function.setSrc(amfObj.getSrc());
									function.setType(amfObjType);
									function.setTimecode(amfObj.getAbsTimecode());
									function.setWmsNumber(amfObjWmsNumber);
									function.setHeaderSize(headerSize);
									partialFunctions.put(currentAmfObjWmsNumber, function);
									if (amfObj.getSize() > 0)
										functions.add(function);
								}

								if (function != null)
								{
									for (AMFObjChunk chunk : amfObjChunks)
										function.addData(chunk.buffer, chunk.offset, chunk.len);
									if (onChunkAdded)
										partialFunctions.remove(currentAmfObjWmsNumber);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.valueOf("\u001f/5?)70.a/*76/)/",-39));
									if (!logProcessOutput)
										logProcessOutput = true;
								}
							}
						}
					}


					dataIdx += chunkLen;
				}
				while (dataIdx < dataLen);

				if (dataIdx < dataLen)
				{
					client.setLeftOverData(dataBuffer, dataIdx, dataLen - dataIdx, missingByteLen);
				}
			}

			Iterator<RequestFunction> it = functions.iterator();
			while (it.hasNext())
			{
				RequestFunction fn = it.next();
				if (fn.isPartial())
				{
					client.addPartialFunction(new Integer(fn.getWmsNumber()), fn);
					it.remove();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(160, "psm`avuImq~Yi|{jce(3qgdxj#:") + e.toString());
			e.printStackTrace();
			return;
		}
		finally
		{
			data.release();
		}
	}

	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
