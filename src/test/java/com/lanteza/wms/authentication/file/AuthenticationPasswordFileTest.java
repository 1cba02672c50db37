/*
 * setUp gives each test a fresh temp file, and tearDown deletes it again.
 */
package com.lanteza.wms.authentication.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The password file the basic authentication looks users up in (through AuthenticationPasswordFiles, as
 * AuthenticateBasic does): one user a line, comments skipped, a user without password, read again on change.
 */
public class AuthenticationPasswordFileTest
{
	private File file = null;

	@Before
	public void setUp() throws Exception
	{
		file = File.createTempFile("passwords", ".txt");
	}

	@After
	public void tearDown()
	{
		file.delete();
	}

	private void write(String text, long modified) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The modification time is set explicitly, so the rewrite below is seen as newer even when
		// both writes fall within the file system's timestamp resolution.
		file.setLastModified(modified);
	}

	@Test
	public void usersAreLookedUpAndTheFileIsReadAgainWhenItChanges() throws Exception
	{
		write("# users\nalice secret\n\nbob\n", 1000000000000L);
		AuthenticationPasswordFile passwords = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		// A second File for the same path must return the same cached instance, so lookups go by
		// path rather than by File identity.
		assertSame(passwords, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));

		assertEquals("secret", passwords.getPassword("alice"));
		assertTrue(passwords.userExists("bob"));
		// A line holding only a user name makes that user exist with a null password. The comment
		// line must not create a user named "#".
		assertNull(passwords.getPassword("bob"));
		assertFalse(passwords.userExists("carol"));
		assertFalse(passwords.userExists("#"));

		// This write is sixty seconds later than the first. The lookups that follow must see the
		// new content without any explicit reload.
		write("alice changed\ncarol pass\n", 1000000060000L);
		assertEquals("changed", passwords.getPassword("alice"));
		assertEquals("pass", passwords.getPassword("carol"));
		assertFalse(passwords.userExists("bob"));
	}

	@Test
	public void missingFileGivesNoProvider()
	{
		file.delete();
		// A path with no file returns null, not an empty user list.
		assertNull(AuthenticationPasswordFiles.getInstance().getPasswordFile(file));
	}
}
