/*
 * Finds out which compressed texture formats the GPU supports and keeps the answer in a single
 * lazily created instance, along with the vendor, renderer and extension strings. The instance is
 * built either from a live GL10 passed to onGLContextAvailable, or, when getTextureFormats runs
 * first, from a short-lived pbuffer context created for that purpose. Whichever path runs first
 * builds the instance, and later calls reuse it. The extension string is turned into a bit mask of
 * TEXTURE_FORMAT flags, which can be converted to and from short names.
 */
package com.belvavik.application;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class EngineGPUInfo
{
	/**
	 * These are bit flags, so several formats can be combined in one int. NONE is 0 and means no
	 * format bit is set.
	 */
	public static final int TEXTURE_FORMAT_NONE	= 0;
	public static final int TEXTURE_FORMAT_PVRTC	= 1;
	public static final int TEXTURE_FORMAT_S3TC	= 1 << 1;
	public static final int TEXTURE_FORMAT_ETC1	= 1 << 2;
	public static final int TEXTURE_FORMAT_ATC	= 1 << 3;
	
	// cache data
	private String mExtensions;
	private String mVendor;
	private String mRenderer;
	private int mTextureFormats;

	private static EngineGPUInfo mGPUInfo;

	/**
	 * If no GL context has been reported yet, this builds the instance with a temporary EGL
	 * context of its own.
	 */
	public static int getTextureFormats()
	{
		if ( mGPUInfo == null )
		{
			mGPUInfo = new EngineGPUInfo(null);
		}
		return mGPUInfo.mTextureFormats;
	}
	
	private EngineGPUInfo(GL10 gl)
	{
		if( gl == null )
		{
			try
			{
				readOpenGLExtensions();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
			readGLStrings(gl);

		detectFormats();
		logInfo();
	}
	
	private void logInfo()
	{
		try
		{
			Log.i(TAG, "GL_VENDOR = " + mVendor);
			Log.i(TAG, "GL_RENDERER = " + mRenderer);
			Log.i(TAG, "GL_EXTENSIONS = " + mExtensions);
			Log.i(TAG, "Supported texture formats = " + textureFormatsToString(mTextureFormats));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final String TAG = "EngineGPUInfo";
	
	/**
	 * Only the first call has any effect. Later contexts are ignored, and so is a call made after
	 * getTextureFormats has already built the instance.
	 */
	public static void onGLContextAvailable(GL10 gl)
	{
		if ( mGPUInfo == null )
		{
			mGPUInfo = new EngineGPUInfo(gl);
		}
	}
	
	private void readGLStrings(GL10 gl)
	{
		mExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
		mVendor = gl.glGetString(GL10.GL_VENDOR);
		mRenderer = gl.glGetString(GL10.GL_RENDERER);
	}
	
	/**
	 * Makes a throwaway pbuffer context just to read the GL strings. If any step fails it is
	 * logged and the strings stay null, which leaves the format mask at NONE. Resources are
	 * released in reverse order of creation, and the display is terminated on every path.
	 */
	private void readOpenGLExtensions()
	{
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);
		
		EGLConfig eglConfig = null;
        int[] num_config = new int[1];
        // The first config that can back a pbuffer is used. The empty list below gives the
        // pbuffer default attributes.
        int[] configSpec = new int[]
    		{
        		EGL10.EGL_NONE
        	};
        EGLConfig[] configs = new EGLConfig[1];
        if( !egl.eglChooseConfig(eglDisplay, new int[] { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE }, configs, 1, num_config) )
        {
            Log.e(TAG, "eglChooseConfig failed");
            egl.eglTerminate(eglDisplay);
        }
        else
        {
        	eglConfig = configs[0];
            
            EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
                    EGL10.EGL_NO_CONTEXT, null);
            if( eglContext == EGL10.EGL_NO_CONTEXT )
            {
                Log.e(TAG, "eglCreateContext failed");
            }
            else
            {
                EGLSurface eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, configSpec);
                if( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE )
                    Log.e(TAG, "eglCreatePbufferSurface failed");
                else
                {
                    if( !egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext) )
                        Log.e(TAG, "eglMakeCurrent failed");
                    else
                    {
                        GL10 gl = (GL10)eglContext.getGL();
                        readGLStrings(gl);
                        // The context must be unbound before the surface and context below can be
                        // destroyed.
                        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    }
                    egl.eglDestroySurface(eglDisplay, eglSurface);
                }
                egl.eglDestroyContext(eglDisplay, eglContext);
             }
            egl.eglTerminate(eglDisplay);
        }
	}
	
	public boolean checkForTextureFormatSupport(int textureFormat)
	{
		// The test is a non-zero bitwise AND, so passing TEXTURE_FORMAT_NONE (0) always returns
		// false.
		return (mTextureFormats & textureFormat) != 0;
	}
	
	/**
	 * Joins the names of the set bits from low to high, separated by commas, and gives "none" for
	 * 0. For example, a mask of 5 (PVRTC and ETC1) gives "pvr, etc1".
	 */
	public String textureFormatsToString(int textureFormats) throws Exception
	{
		String result = "";
		int mask;
		if( textureFormats == 0 )
			result = textureFormatToString(textureFormats);
		else
		for(int i = 0; i < 32; ++i )
		{
			mask = 1 << i;
			if( ((textureFormats) & mask) != 0 )
			{
				if( result.length() != 0 )
					result += ", ";

				result += textureFormatToString(mask);
			}
		}
		return result;
	}

	public static String textureFormatToString(int textureFormat)
	{
		String result;
		switch(textureFormat)
		{
		case TEXTURE_FORMAT_NONE:
			result = "none";
			break;
		case TEXTURE_FORMAT_S3TC:
			result = "dds";
			break;
		case TEXTURE_FORMAT_PVRTC:
			result = "pvr";
			break;
		case TEXTURE_FORMAT_ETC1:
			result = "etc1";
			break;
		case TEXTURE_FORMAT_ATC:
			result = "atc";
			break;
		default:
			result = null;
			Log.e(TAG, "Unknown texture format '" + textureFormat + "'");
		}
		
		return result;
	}

	public static int textureFormatFromString(String textureFormatName) throws Exception
	{
		// Matching is exact and case-sensitive. Any other string, including null, throws.
		if( "pvr".equals(textureFormatName) )
			return TEXTURE_FORMAT_PVRTC;
		else if( "dds".equals(textureFormatName) )
			return TEXTURE_FORMAT_S3TC;
		else if( "etc1".equals(textureFormatName) )
			return TEXTURE_FORMAT_ETC1;
		else if( "atc".equals(textureFormatName) )
			return TEXTURE_FORMAT_ATC;
		else if( "none".equals(textureFormatName) )
			return TEXTURE_FORMAT_NONE;
		
		throw new Exception("Can't parse texture format '" + textureFormatName + "'");
	}
	
	private boolean isExtensionSupported(String extensionName)
	{
		// This is a substring search over the whole extension string. When the strings are null,
		// every check is false.
		return mExtensions != null && mExtensions.indexOf(extensionName) >= 0;
	}

	/**
	 * Some formats have two extension names, and either one sets the flag. For example, an
	 * extension string listing the ETC1 and PVRTC extensions gives a mask of 1 | 4 = 5.
	 */
	private void detectFormats()
	{
		mTextureFormats = TEXTURE_FORMAT_NONE;
		if( isExtensionSupported("GL_OES_compressed_ETC1_RGB8_texture"))
			mTextureFormats |= TEXTURE_FORMAT_ETC1;
		if( isExtensionSupported("GL_IMG_texture_compression_pvrtc"))
			mTextureFormats |= TEXTURE_FORMAT_PVRTC;
		if( isExtensionSupported("GL_EXT_texture_compression_s3tc") || isExtensionSupported("GL_OES_texture_compression_S3TC"))
			mTextureFormats |= TEXTURE_FORMAT_S3TC;
		if( isExtensionSupported("GL_AMD_compressed_ATC_texture") || isExtensionSupported("GL_ATI_texture_compression_atitc"))
			mTextureFormats |= TEXTURE_FORMAT_ATC;
	}

    
}
