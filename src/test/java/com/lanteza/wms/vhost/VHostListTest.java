/*
 * Loads a generated VHosts file twice through VHostList.load and records what its listener hears.
 * write rewrites the temp file with the given vhost names, each as a bare Name element, so the
 * second load sees a changed set. The expected events show the order a reload reports in: new
 * vhosts are created first, kept ones are updated, and dropped ones are destroyed last. A vhost
 * that names no home of its own takes the home path passed to load.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * conf/VHosts.xml as the server reads it: the vhosts, each at home in the server home unless it names another;
 * a reload tells the listeners (the admin agent's) which vhosts came, stayed and went.
 */
public class VHostListTest
{
	private File file = null;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a fresh temp file, which tearDown deletes.
		file = File.createTempFile("VHosts", ".xml");
	}

	@After
	public void tearDown()
	{
		file.delete();
	}

	private void write(String... vhosts) throws Exception
	{
		StringBuilder xml = new StringBuilder("<Root><VHosts>");
		for(String vhost : vhosts)
			xml.append("<VHost><Name>").append(vhost).append("</Name></VHost>");
		xml.append("</VHosts></Root>");
		// The bytes replace the whole file, so each load reads only the latest names.
		Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void reloadTellsWhichVHostsCameStayedAndWent() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		VHostList vhostList = new VHostList();
		vhostList.addVHostItemListener(new IVHostItemNotify()
		{
			public void onVHostItemCreate(VHostItem item)
			{
				events.add("create " + item.getName());
			}

			public void onVHostItemUpdate(VHostItem item)
			{
				events.add("update " + item.getName());
			}

			public void onVHostItemDestroy(VHostItem item)
			{
				events.add("destroy " + item.getName());
			}
		});
		write("one", "two");
		// The second argument is the home path, here the temp folder, given to vhosts that name
		// none.
		vhostList.load(file.getPath(), file.getParent());
		write("two", "three");
		vhostList.load(file.getPath(), file.getParent());
		assertEquals("[create one, create two, create three, update two, destroy one]", events.toString());
		// Names keep the file's order, and "one" is gone.
		assertEquals("[two, three]", vhostList.getVHostNames().toString());
		// "two" names no home, so it takes the folder passed to load.
		assertEquals(file.getParent(), vhostList.getVHostMap().get("two").getHomePath());
	}
}
