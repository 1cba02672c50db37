package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public static final int ENCRPYTION_TYPE_CUPERTINO = 1;
	
	/**
	 * @return
	 *        the serialization size of this object.
	 */
	public int getSerializeSize();
	
	/**
	 * @return
	 *        the type of encryption this object represents.
	 */
	public int getEncryptionType();
	
	/**
	 * Serializes this object into a byte[] targetBuffer at the specified insertPos.
	 * 
	 * @param targetBuffer
	 *        the buffer to be used for storing the serialized form of this object.
	 * @param insertPos
	 *        the position within the targetBuffer to store the data.
	 * 
	 * @return
	 *       the number of bytes serialized.
	 */
	public int serialize(byte[] targetBuffer, int insertPos);
	
	/**
	 * Serializes itself into a byte[].
	 * 
	 * @return
	 *       the byte[] serialized form to be saved.
	 */
	public byte[] serialize();
	
	/**
	 * @return a deep copy of itself.
	 */
	public IDvrEncryptionInfo deepCopy();
}
