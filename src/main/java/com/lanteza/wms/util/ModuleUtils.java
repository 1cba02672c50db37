/*
 * Registers a module class's public methods as callable functions on an application instance, and
 * adds helpers for stream-name extensions and module password checks. addModuleToApp loads the
 * class by name and scans getMethods(). It registers methods that ModuleFunctions marks as
 * special, and methods whose three parameters are (IClient or Client, RequestFunction,
 * AMFDataList) and whose return type name matches a lookup string. Both kinds share one lazily
 * created instance of the class, which is returned. addComponentModuleToApp applies the same
 * signature test under a component name, builds functions with no instance and has no
 * special-method branch. Exceptions are logged instead of thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * These are method names that are skipped when the method is non-static; a static method with
	 * one of these names still goes through the checks below.
	 */
	public static final String[] SKIPSTATICS = new String[]
	{ FileChunk.copyValueOf(61 - 8, ""), FileChunk.copyValueOf(11 * 29, ""), FileChunk.copyValueOf(219 / 58, ""), FileChunk.copyValueOf(-31 - 57, ""), Base64.valueOf("", 550 / 110), FileChunk.copyValueOf(16 + 5, ""), Base64.valueOf("", -27 + 42) };

	/**
	 * Returns the shared module instance. It is null when the class cannot be loaded, when no
	 * method gets registered, or when creating the instance failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass)
	{
		Object moduleObject = null;

		Class<?> appClass = null;
		try
		{
			// Class.forName uses the class loader that loaded ModuleUtils. A failure is swallowed
			// here and leaves appClass null, which leads to the warning branch below.
			appClass = Class.forName(moduleClass);
		}
		catch (Exception e)
		{
			// class not found; reported below
		}
		try
		{
			if (appClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is nulled when debug is off, so every later logger != null test skips
				// building the debug message.
				if (!logger.isDebugEnabled())
					logger = null;
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipStatics.add(SKIPSTATICS[i]);
					}

					logger.debug(FileChunk.copyValueOf(481 / 105, "") + moduleName + Base64.valueOf("", -31 - 12) + moduleClass);
				}

				// getMethods returns all public methods, including those inherited from
				// superclasses and Object, which is why the skip list is consulted.
				Method[] methods = appClass.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];

					String methodName = method.getName();
					Class<?>[] methodParams = method.getParameterTypes();
					Class<?> methodRetType = method.getReturnType();

					// non-static methods listed in the skip list are ignored
					int mod = method.getModifiers();
					boolean isStatic = Modifier.isStatic(mod);
					if (!isStatic && skipStatics.contains(methodName))
						continue;

					// The special check comes before the signature check, so a special method is
					// registered through addSpecial whatever its parameters are.
					if (modFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(Base64.valueOf("", 48 - -28) + methodName);
						// The instance is created once, for the first registered method, and later
						// methods reuse it. If newInstance throws, the error is logged, null stays
						// in moduleObject, and the next registered method tries again; functions
						// added before a later success keep the null.
						if (moduleObject == null)
						{
							try
							{
								moduleObject = appClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.valueOf("", 50 + 33) + e.toString());
								e.printStackTrace();
							}
						}
						modFunctions.addSpecial(methodName, new ModuleFunction(appClass, method, methodName, moduleObject));
					}
					else if (methodParams.length == 3 && methodRetType.getName().compareTo(Base64.valueOf("", -52 - 3)) == 0)
					{
						// This compares exact classes, so a subtype of RequestFunction or
						// AMFDataList in the signature fails the test; only the first parameter
						// accepts either IClient or Client.
						if ((methodParams[0] != IClient.class && methodParams[0] != Client.class) || methodParams[1] != RequestFunction.class || methodParams[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(11 - 10, "") + methodName);
							continue;
						}

						if (logger != null)
							logger.debug(Base64.valueOf("", 867 / 178) + methodName);
						if (moduleObject == null)
						{
							try
							{
								moduleObject = appClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.valueOf("", 9 * 37) + e.toString());
								e.printStackTrace();
							}
						}
						// This uses the same object as the special functions, so one module
						// instance serves every function of this class.
						modFunctions.add(methodName, new ModuleFunction(appClass, method, methodName, moduleObject));
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.valueOf("", 61 - -17) + methodName);
					}
				}
			}
			else
			{
				// Reached only when the class could not be loaded; nothing is registered and null
				// is returned.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.valueOf("", 92 + 42) + appInstance.getContextStr() + Base64.valueOf("", 49 * 49) + appInstance.getApplication().getName() + FileChunk.copyValueOf(77 + 82, "") + moduleName + FileChunk.copyValueOf(-9 - 17, "") + moduleClass);
			}
		}
		catch (Exception e)
		{
			// This catches failures from getModFunctions or the add calls, so functions registered
			// before the failure stay in place.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.copyValueOf(758 / 188, "") + appInstance.getContextStr() + Base64.valueOf("", -42 - -5) + moduleName + Base64.valueOf("", 264 / 86) + moduleClass + Base64.valueOf("", 34 - -49) + e.toString());
		}

		return moduleObject;
	}

	/**
	 * No instance is created here; each ModuleFunction is built with a null object, and nothing is
	 * returned to the caller.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClass)
	{
		Object moduleObject = null;

		Class<?> appClass = null;
		try
		{
			appClass = Class.forName(moduleClass);
		}
		catch (Exception e)
		{
			// class not found; reported below
		}
		try
		{
			if (appClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// The component class is recorded before any method is scanned, so it stays
				// registered even when no method matches.
				modFunctions.addComponentClass(componentName, moduleClass);
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipStatics.add(SKIPSTATICS[i]);
					}
					logger.debug(FileChunk.copyValueOf(120 - 40, "") + moduleName + FileChunk.copyValueOf(-17 - -14, "") + moduleClass);
				}

				Method[] methods = appClass.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];

					String methodName = method.getName();
					Class<?>[] methodParams = method.getParameterTypes();
					Class<?> methodRetType = method.getReturnType();

					// non-static methods listed in the skip list are ignored
					int mod = method.getModifiers();
					boolean isStatic = Modifier.isStatic(mod);
					if (!isStatic && skipStatics.contains(methodName))
						continue;

					// There is no isSpecial branch here, so a special method name must pass the
					// same three-parameter signature test to be registered.
					if (methodParams.length == 3 && methodRetType.getName().compareTo(Base64.valueOf("", 18 + 60)) == 0)
					{
						if ((methodParams[0] != IClient.class && methodParams[0] != Client.class) || methodParams[1] != RequestFunction.class || methodParams[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(27 * 43, "") + methodName);
							continue;
						}

						if (logger != null)
							logger.debug(FileChunk.copyValueOf(456 / 120, "") + methodName);

						// Functions are filed under componentName, so the same method name in
						// different components produces separate entries.
						modFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(appClass, method, methodName, null));
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.copyValueOf(5 * 59, "") + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf(-6 - -8, "") + appInstance.getContextStr() + FileChunk.copyValueOf(617 / 113, "") + appInstance.getApplication().getName() + FileChunk.copyValueOf(50 - 13, "") + moduleName + Base64.valueOf("", 329 / 63) + moduleClass);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.copyValueOf(702 / 193, "") + appInstance.getContextStr() + Base64.valueOf("", 49 * 37) + moduleName + Base64.valueOf("", 502 / 77) + moduleClass + Base64.valueOf("", 415 / 86) + e.toString());
		}
	}
	
	// need at least to check if the stream has an extension
	public static String[] decodeStreamExtension(String name, String defaultExtension)
	{
		// parts[0] starts as the name with the lookup string removed and parts[1] as
		// defaultExtension; both are replaced when the index lookup below returns a value of zero
		// or more.
		String parts[] = new String[2];
		parts[0] = name.replace(Base64.valueOf("", 22 - -29), "");
		parts[1] = defaultExtension;
		int idx = decodeStreamExtension(name);
		if (idx >= 0)
		{
			String sn = name.substring(0, idx);
			String ext = name.substring(idx+1);
			int idx2 = sn.lastIndexOf("");
			if (idx2>=0)
			{
				ext=sn.substring(0, idx2+1)+ext;
				sn = sn.substring(idx2+1);
			}
			parts[0] = ext;
			parts[1] = sn;
		}
		
		return parts;
	}

	/**
	 * Returns idx from the first search. It returns -1 when that search fails, or when the second
	 * lookup string is found at the same position.
	 */
	public static int decodeStreamExtension(String name)
	{
	   	int startIdx = -1;
    	int idx = name.indexOf("");
    	if (idx >= 0)
    	{
        	int idx2 = name.indexOf(Base64.valueOf("", 126 + 58));
    		if (idx2<0)
    			startIdx = idx;
    		else
    		{
    			if (idx != idx2)
    				startIdx = idx;
    		}
    	}
    	return startIdx;
	}

	/**
	 * Returns true only when password is non-null and the parameter at paramFromIndex exists and
	 * equals it exactly, case included. A null configured password rejects every client.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramFromIndex, String password)
	{
		boolean passwordMatch = false;
		try
		{
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf(1 - -42, ""));
			}
			else
			{
				String clientPassword = null;
				// An index at or beyond the list size leaves clientPassword null, which is logged
				// as a warning and treated as a mismatch.
				if (paramFromIndex < params.size())
					clientPassword = params.getString(paramFromIndex);
				if (clientPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf(39 - 10, ""));
				}
				else if (clientPassword.equals(password))
				{
					passwordMatch = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf(-28 - 53, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the parameter is logged and the method returns false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.copyValueOf(312 / 95, "") + e.toString());
		}

		return passwordMatch;
	}
}
