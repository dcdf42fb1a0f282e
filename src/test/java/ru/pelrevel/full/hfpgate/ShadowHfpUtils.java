package ru.pelrevel.full.hfpgate;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only: lets a test stand behind the licence check with an ID of its own. With no ID set,
 * the real check runs.
 */
@Implements(HfpUtils.class)
public class ShadowHfpUtils
{
	static int registeredId = 0;

	@Implementation
	protected static int checkRegData(String logtag, Context context)
	{
		if (registeredId > 0) return registeredId;
		return reflector(HfpUtilsReflector.class).checkRegData(logtag, context);
	}

	@ForType(HfpUtils.class)
	interface HfpUtilsReflector
	{
		@Static
		@Direct
		int checkRegData(String logtag, Context context);
	}
}
