/*
 * Parses a run of length-prefixed atoms into a tree with AtomBytesToTree, edits the tree, and
 * writes it back with AtomTreeToBytes. It checks lookup by id and by id plus data prefix, removal,
 * replacement of data, and the lengths worked out again on output. The atom helper writes each
 * atom as a 4-byte length that counts the 8-byte header, then the 4-character id, then the data.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

public class AtomBytesToTreeTest
{
	private static byte[] atom(String id, byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] len = BufferUtils.intToByteArray(8 + data.length);
		out.write(len, 0, 4);
		out.write(id.getBytes(), 0, 4);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	// job: a stored chunk's atoms are read into a tree, one picked by its id and the first bytes of its data (a GUID)
	// is removed and another's data replaced, and the tree is written back with its lengths worked out again
	@Test
	public void rewritesAtomsOfAChunk()
	{
		byte[] guidA = {1, 2, 3, 4};
		byte[] guidB = {5, 6, 7, 8};
		byte[] a = atom("uuxd", concat(guidA, new byte[]{9, 9}));
		byte[] b = atom("uuxd", concat(guidB, new byte[]{7}));
		byte[] c = atom("mdxt", new byte[]{1, 2, 3});
		byte[] empty = atom("frex", new byte[0]);
		// The tail claims a length of 40 but only one byte follows it, so it is not taken as an
		// atom and the root's length below counts just the four whole atoms.
		byte[] chunk = concat(a, b, c, empty, new byte[]{0, 0, 0, 40, 'x'});	// a truncated tail ends the parse

		IAtom root = new AtomBytesToTree().bytesToAtoms(chunk);
		assertEquals(4, root.getAtoms().size());
		assertEquals(a.length + b.length + c.length + empty.length, root.getAtomLength());
		assertArrayEquals(new byte[]{5, 6, 7, 8, 7}, root.getAtom("uuxd", guidB).getData());
		// A prefix longer than the atom's data matches nothing; here it is one byte past the 5
		// bytes that atom holds.
		assertNull(root.getAtom("uuxd", new byte[]{5, 6, 7, 8, 7, 0}));
		// An atom with nothing but its 8-byte header is kept, with a data length of 0.
		assertEquals(0, root.getAtom("frex").getDataLen());

		// This removes only the uuxd whose data starts with guidA; the other atom with the same id
		// stays.
		root.removeAtom("uuxd", guidA);
		root.getAtom("uuxd", guidB).setData(concat(guidB, new byte[]{1, 2, 3, 4, 5}));
		byte[] out = new AtomTreeToBytes().toBytes(root);
		// The edited atom now comes first, and its length grows from 13 to 17; the truncated tail
		// is not written.
		assertArrayEquals(concat(atom("uuxd", concat(guidB, new byte[]{1, 2, 3, 4, 5})), c, empty), out);
	}
}
