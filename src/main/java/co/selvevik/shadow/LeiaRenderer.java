/*
 * Extends ShadowRenderer with an optional 3D mode. When 3D is on, each frame the parent draws goes
 * into an offscreen power-of-two render target, and a full-screen shader pass interleaves the
 * tiled views onto the screen. Backlight switching goes through a system service found by
 * reflection in setContext, which must run before enable3d or pause can reach it. The render
 * target and shader effect are created on the first 3D frame, and a failure while creating either
 * falls back to the plain parent draw.
 */
package co.selvevik.shadow;

import android.content.Context;
import android.opengl.GLES20;
import android.webkit.JavascriptInterface;

import co.selvevik.GLRenderer;
import co.selvevik.android.Console;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LeiaRenderer extends ShadowRenderer
{
	private boolean enabled3d;
	private Object leiaManager = null;
	private Method setBacklightMode = null;
	private GLRenderer.RenderTarget renderTarget = null;
	private GLRenderer.PostProcessingEffect postProcessing = null;

	/**
	 * Maps the full-screen quad's clip coordinates from -1..1 to texture coordinates 0..1.
	 */
	private static String VertexShaderCode =
		"attribute vec4 glVertex; "+
		"varying vec2 texCoord0;"+
		"void main(void) { "+
		" gl_Position = glVertex; "+
		" texCoord0 = glVertex.xy * 0.5 + 0.5; }";

	/**
	 * Each screen pixel reads view tile C at offset B within that tile. With screenSize.x 1280 and
	 * 4 horizontal views, pixel x 5 gives B 1 and C 1, so it samples texel 1 + 1*320 = 321. It
	 * divides by textureSize rather than screenSize because the render target is larger than the
	 * screen.
	 */
	private static String FragmentShaderCode =
		"precision highp float; "+
		"varying vec2 texCoord0; "+
		"uniform sampler2D glTexture0; "+
		"uniform vec2 screenSize, views, textureSize; "+
		"void main(void) { "+
		" vec2 A = floor( screenSize * texCoord0 ); "+
		" vec2 B = floor( A / views), C = mod( A, views ); "+
		" gl_FragColor = texture2D(glTexture0, (B + C * screenSize / views) / textureSize ); } ";


	/**
	 * Returns the smallest power of two not below size, with 512 as the floor: 300 gives 512 and
	 * 1080 gives 2048.
	 */
	private static int nextPow2( int size )
	{
		int result = 512;
		while(result < size)
			result *= 2;
		return result;
	}


	private int height = 0;
	private int width = 0;
	/**
	 * Set when the surface changes to a size whose power-of-two target differs from the existing
	 * one; the next 3D frame consumes it.
	 */
	private boolean needResize = false;

	protected LeiaRenderer( ByteBuffer data )
	{
		super( data );
	}
			

	/**
	 * If the service is absent or lacks setBacklightMode, the exception is swallowed, and later
	 * backlight calls are then skipped or their errors ignored.
	 */
	public void setContext( Context context )
	{
		this.context = context;
		try
		{
			leiaManager = context.getSystemService( "leia_lights_service" );
			setBacklightMode = leiaManager.getClass().getMethod("setBacklightMode", int.class );
		}
		catch(Exception e)
		{}
	}


	/**
	 * Records the flag even without the service, so paintGL still switches to the interleaved
	 * pass. Mode 3 is sent for on and mode 2 for off.
	 */
	@JavascriptInterface
	public void enable3d( boolean flag )
	{
		enabled3d = flag;
		if ( leiaManager != null )
		{
			try
			{
				synchronized(nativeData)
				{
					Console.log("[GL] 3D backlight : " +(flag ? "ON" : "OFF") );
					setBacklightMode.invoke( leiaManager , flag ? 3 : 2 );
				}

			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Alias so script can use either capitalization; is3DEnabled below does the same.
	 */
	@JavascriptInterface
	public void enable3D( boolean flag )
	{
		enable3d( flag );
	}

	@JavascriptInterface
	public boolean is3dEnabled()
	{
		return enabled3d;
	}

	@JavascriptInterface
	public boolean is3DEnabled()
	{
		return enabled3d;
	}


	/**
	 * Pausing always sends mode 2; resuming restores mode 3 only if 3D is still enabled.
	 */
	public void pause( boolean flag )
	{
		if ( leiaManager == null )
			return;
		try
		{
			setBacklightMode.invoke( leiaManager , flag ? 2 : (enabled3d ? 3 : 2) );
		}
		catch(Exception e)
		{}
	}

	/**
	 * Flags a resize only when a target already exists; otherwise the first 3D frame creates the
	 * target at the current size.
	 */
	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		int newW = nextPow2(width), newH = nextPow2(height);

		this.width = width;
		this.height = height;
		super.onSurfaceChanged( gl , width , height);

		if ( renderTarget != null )
			needResize = ( newW != renderTarget.getWidth() ) || ( newH != renderTarget.getHeight() );
	}

	protected void paintGL(GL10 gl)
	{
		if (!enabled3d)
		{
			super.paintGL( gl );
			return;
		}

		if ( renderTarget == null )
		{
			try
			{
				renderTarget = new GLRenderer.RenderTarget( nextPow2( width ), nextPow2( height ) );
			}
			catch(Exception e)
			{
				super.paintGL( gl );
				return;
			}
		}
		else
		if ( needResize )
		{
			//setup rendertarget
			renderTarget.resize( nextPow2( width ), nextPow2( height ) );
		}
		// Cleared on both paths, since a newly created target already has the current size.
		needResize = false;

		if ( postProcessing == null )
		{
			try
			{
				// init caches the uniform locations once per program. bind uploads the screen
				// size, texture size and view counts every frame, so changes to the surface or
				// view counts take effect.
				postProcessing = new GLRenderer.PostProcessingEffect( VertexShaderCode, FragmentShaderCode, "glVertex" , "glTexture0" )
				{
					int screenSizeUniform;
					int viewsUniform;
					int textureSizeUniform;

					protected void init(int glProgram)
					{
						screenSizeUniform = GLES20.glGetUniformLocation(glProgram,"screenSize");
						viewsUniform = GLES20.glGetUniformLocation(glProgram,"views");
						textureSizeUniform = GLES20.glGetUniformLocation(glProgram,"textureSize");
					}

					public void bind()
					{
						super.bind();
						GLES20.glUniform2f( screenSizeUniform , LeiaRenderer.this.width , LeiaRenderer.this.height );
						GLES20.glUniform2f( textureSizeUniform , LeiaRenderer.this.renderTarget.getWidth() , LeiaRenderer.this.renderTarget.getHeight() );
						GLES20.glUniform2f( viewsUniform , LeiaRenderer.this.horizontalViews.getCount() , LeiaRenderer.this.verticalViews.getCount() );

						GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
						// Nearest filtering with clamping makes each lookup return one exact
						// texel, so neighbouring views are not blended.
						LeiaRenderer.this.renderTarget.bindTexture( GLES20.GL_CLAMP_TO_EDGE , GLES20.GL_NEAREST , GLES20.GL_NEAREST );
					}

				}; 
			}
			catch(Exception e)
			{
				super.paintGL( gl );
				return;
			}
		}


		// Redirects the parent's draw into the render target; the previous framebuffer binding it
		// returns is restored afterwards.
		int lastFrameBuffer = renderTarget.bindFramebuffer();

		super.paintGL( gl );

		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER , lastFrameBuffer );
		// Sets the viewport back to the real screen size for the full-screen pass.
		GLES20.glViewport( 0, 0, width, height );

		postProcessing.bind();
		postProcessing.draw();

			
		// Unbinds buffer, texture and program so the parent's next draw does not inherit the
		// post-processing state.
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER , 0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D , 0 );
		GLES20.glUseProgram(0);
	}
		
	/**
	 * Sets the backlight back to mode 2 when the renderer is garbage-collected.
	 */
	protected void finalize() throws Throwable
	{
		Console.log("LeiaRenderer gets destroyed.");
		enable3D( false );
		super.finalize();
	}

}
