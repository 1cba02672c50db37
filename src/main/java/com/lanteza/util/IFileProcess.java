/*
 * A one-method callback that is handed a java.io.File to act on.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
