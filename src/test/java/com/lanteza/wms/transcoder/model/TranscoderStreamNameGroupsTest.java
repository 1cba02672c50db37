/*
 * Builds a stream name group by hand and follows how TranscoderStreamNameGroup keeps its media
 * list in step with its members. Each added member contributes its rendition in the order it was
 * added, and removing a member removes its rendition. The test also checks that the group and its
 * members share the lock of the stream's name groups, and that shutting the groups down moves the
 * group to the shutdown state.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import com.lanteza.wms.medialist.MediaListRendition;

/** A stream name group as the template loader builds it: its members' renditions make the group's media list. */
public class TranscoderStreamNameGroupsTest
{
	static TranscoderStreamNameGroupMember member(String name)
	{
		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName(name);
		return member;
	}

	@Test
	public void groupListsItsMembersRenditions()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("camera_all");
		stream.getNameGroups().addNameGroup(group);

		TranscoderStreamNameGroupMember high = member("360p");
		TranscoderStreamNameGroupMember low = member("160p");
		group.addMember(high);
		group.addMember(low);
		// Lookup by name returns the very object that was added.
		assertSame(group, stream.getNameGroups().getNameGroup("camera_all"));
		// group and members work under the lock of the stream's groups
		assertSame(group.getLock(), high.getLock());

		// Renditions follow the order the members were added: 360p, then 160p.
		List<MediaListRendition> renditions = group.mediaList.getFirstSegment().getRenditions();
		assertEquals(2, renditions.size());
		assertSame(high.getMediaListRendition(), renditions.get(0));
		assertSame(low.getMediaListRendition(), renditions.get(1));

		// a member found invalid is dropped from the list too
		group.removeMember(high);
		// The member count and the rendition count drop together, and the rendition that remains
		// is the low member's own object.
		assertEquals(1, group.getMemberCount());
		assertEquals(1, group.mediaList.getFirstSegment().getRenditions().size());
		assertSame(low.getMediaListRendition(), group.mediaList.getFirstSegment().getRenditions().get(0));

		// a group never registered with the stream map leaves nothing to remove on shutdown
		stream.getNameGroups().shutdown(null);
		assertEquals(TranscoderStreamNameGroup.STATE_SHUTDOWN, group.lifecycle);
	}
}
