/*
 * Bridges JavaScript in a WebView to a native rendering library loaded as native-lib, on top of
 * the GLRenderer base. Most public methods carry @JavascriptInterface and pass their arguments,
 * plus the nativeData buffer, to static native methods. The Java side keeps the current model,
 * scan, scene, animations and per-namespace outfits, so that replaceAsset can unregister the old
 * asset and register the new one. It also keeps an attribute list that is reapplied to the model
 * whenever either changes. On the GL thread, onDrawFrame throttles frames. While a Recorder is
 * attached, paintGL renders each frame offscreen, copies it to the screen and letterboxes it into
 * the MediaRecorder's input surface, starting the recorder on the first such frame and stopping it
 * when a stop request appears.
 */
package co.selvevik.shadow;

import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.webkit.JavascriptInterface;

import co.selvevik.GLRenderer;
import co.selvevik.UffAsset;
import co.selvevik.android.Console;
import co.selvevik.android.FileSystem;
import co.selvevik.android.Javascript;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every native method here is static and takes the base class's nativeData buffer as its first
 * argument. The library is loaded in the static initializer, which runs before any instance is
 * created.
 */
public class ShadowRenderer extends GLRenderer{
	
	static { System.loadLibrary("native-lib"); }
	
	/**
	 * setDrawFrame switches its render mode between continuous and on-demand, so it has to be
	 * assigned before drawing is first turned off.
	 */
	public  GLSurfaceView 	surface;
	public 	FileSystem 		fileSystem;
	/**
	 * While this is non-null, paintGL routes every frame through the recorder. paintGL sets it
	 * back to null after a stop request or a failed start.
	 */
	public 	Recorder 		recorder;
	
	protected UffAsset 	model;
	protected UffAsset 	scan;
	/**
	 * Keyed by outfit namespace with natural String ordering, so a null namespace makes get, put
	 * and remove throw NullPointerException.
	 */
	protected final 		TreeMap< String , UffAsset > outfits = new TreeMap< String , UffAsset >();
	protected UffAsset 	scene;
	protected UffAsset 	animation;
	protected UffAsset  cameraAnimation;
	
    /**
     * Balance of setDrawFrame(true) and setDrawFrame(false) calls; frames are drawn while it is
     * zero or more. It is volatile because setDrawFrame changes it from JavaScript calls while
     * onDrawFrame reads it on the GL thread.
     */
    protected volatile int drawFrameCounter = 0;
    
    /**
     * Kept in insertion order; the indices taken by getAttribute and setAttribute are positions in
     * this list.
     */
    private final ArrayList< Attribute > attributes = new ArrayList< Attribute >();
    
    protected ShadowRenderer( ByteBuffer buffer ){
    	super( buffer );
    	// The matrix buffer comes from the native side once per instance, and _getScanOffsetMatrix
    	// reads it as sixteen floats. Its byte order is set to little-endian, so those floats are
    	// decoded in that order.
    	this.scanOffsetMatrix = ShadowRenderer.getScanOffsetMatrix( buffer );
    	this.scanOffsetMatrix.order( ByteOrder.LITTLE_ENDIAN );
    }
    
    /**
     * Returns the smallest power of two that is at least number, but never less than 256. For 1080
     * it doubles 256 to 512, 1024 and then 2048, and returns 2048; for 100 it returns 256 at once.
     * Used to size the recorder's offscreen target.
     */
    private static int nextPow2( int number ){
    	int pow2 = 256;
    	while(pow2 < number) { pow2 *= 2; }
    	return pow2;
    }

    /**
     * Start time of the previous onDrawFrame call in milliseconds. The initial -1 makes the first
     * interval so large that no sleep happens.
     */
    private long lastFrameTime = -1;
    
    @Override
    public void onDrawFrame( GL10 gl ){
    	// A negative counter means drawing is off, so the frame is skipped before any time stamp
    	// is taken.
    	if( this.drawFrameCounter < 0 ) return;
    	
    	 // Limit to one frame every 30 ms
    	 long currentFrameTime = System.currentTimeMillis();
    	 // The interval runs from the start of one call to the start of the next, and the stamp is
    	 // saved before sleeping, so the sleep counts toward the next interval. Example: a call 12
    	 // ms after the previous one sleeps 18 ms.
    	 long frameTime = (currentFrameTime - this.lastFrameTime);
    	 this.lastFrameTime = currentFrameTime;
    	 
    	 if( frameTime < 30 ){
    		 try{ Thread.sleep( 30 - frameTime ); }
    		 catch( Exception error ){}
    	 }
    	 
    	 // Checked again because setDrawFrame can turn drawing off from another thread during the
    	 // sleep.
    	 if( this.drawFrameCounter < 0 ) return;
    	 
    	super.onDrawFrame( gl );
    }
    
    /**
     * Appends a JavaScript shim so that window.glWidget.getScanOffsetMatrix returns a JavaScript
     * array, built by window.Java.toArray from the FloatArray that _getScanOffsetMatrix returns.
     */
    public static void init( StringBuilder code ){
        code.append(
            "window.glWidget.getScanOffsetMatrix = function() { return window.Java.toArray( this._getScanOffsetMatrix() ); }; "
        );
    }
    
    protected void onAnimationComplete(){}
    
    /**
     * Reapplies every stored attribute, in list order, to the current model through the inherited
     * applyAttribute. Nothing happens while no model is set, so attributes stored earlier are
     * applied once setModel supplies one.
     */
    private void applyAttributes(){
    	if( this.model != null ) for( Attribute attribute : this.attributes )
    		applyAttribute( this.model , attribute.target , attribute.name , attribute.value );
    }
    
    /**
     * Immutable triple of name, value and target. The getters are annotated so JavaScript can read
     * an Attribute returned by getAttribute or setAttribute. target is null when the attribute was
     * set through the three-argument setAttribute.
     */
    public static final class Attribute{
    	
    	public final String name , value , target;
    	
    	public Attribute( String name , String value , String target ){
    		this.name 	= name;
    		this.value = value;
    		this.target = target;
    	}
    	
    	@JavascriptInterface
    	public String getName(){ return this.name; }
    	@JavascriptInterface
    	public String getValue(){ return this.value; }
    	@JavascriptInterface
    	public String getTarget(){ return this.target; }
    }
    
    /**
     * Nestable switch: each false must be matched by a true before drawing resumes. From 0, false
     * gives -1 and stops drawing; a second false gives -2, and one true then gives -1, which still
     * does not draw. The surface's render mode changes only when the counter crosses between -1
     * and 0, and that change is made while holding the nativeData lock.
     */
    @JavascriptInterface
    public void setDrawFrame( boolean value ){
    	boolean wasDrawing 	= ( this.drawFrameCounter >= 0);
    	if( value ) this.drawFrameCounter++;
    	else 		this.drawFrameCounter--;
    	boolean drawing 	= ( this.drawFrameCounter >= 0 );
    	if( wasDrawing != drawing ) synchronized( this.nativeData ){
    		Console.log( drawing ? "[GL] Drawing again" : "[GL] Not drawing anymore" );
        	this.surface.setRenderMode( drawing ?
    			GLSurfaceView.RENDERMODE_CONTINUOUSLY :
    			GLSurfaceView.RENDERMODE_WHEN_DIRTY
    		);
        }
    }
    
    /**
     * Drops the Java references to every asset, the outfit map and the attribute list, then lets
     * the base class clear its own state.
     */
    @Override
    @JavascriptInterface public void clear(){
    	this.model = this.scan = null;
    	this.outfits.clear();
    	this.scene = this.animation = this.cameraAnimation = null;
    	this.attributes.clear();
    	super.clear();
    }
    
    @JavascriptInterface
    public boolean isPlaying(){
        return ShadowRenderer.isPlaying( this.nativeData );
    }
    
    @JavascriptInterface
    public void play( boolean play ){
    	ShadowRenderer.play( this.nativeData , play );
    }
    
    @JavascriptInterface
    public GLRenderer.Camera getCamera(){ return this.camera; }
    
    @JavascriptInterface
    public int getAttributeCount(){ return this.attributes.size(); }
    
    /**
     * Returns null instead of throwing when the index is outside 0 to size minus one.
     */
    @JavascriptInterface
    public Attribute getAttribute( int index ){
    	return ( index < 0 || index >= this.attributes.size() ) ? null : this.attributes.get( index );
    }
    
    /**
     * Adds, replaces or removes. With a non-null name, a negative index appends, an index inside
     * the list replaces that entry, and an index at or past the end returns null and changes
     * nothing. With a null name, the entry at index is removed and returned, or null is returned
     * if the index is out of range. After any change the whole list is reapplied. Example: with
     * two entries, setAttribute(-1, "a", "b") appends at index 2, and setAttribute(2, null, null)
     * removes it again.
     */
    @JavascriptInterface
    public Attribute setAttribute( int index , String name , String value , String target ){
    	Attribute attribute;
    	if( name != null ){
    		attribute = new Attribute( name , value , target );
    		if( index < 0 ) this.attributes.add( attribute );
    		else if( index >= this.attributes.size() ) return null;
    		else this.attributes.set( index , attribute );
    	}else if( index < 0 || index >= this.attributes.size() ) return null;
    	else attribute = this.attributes.remove( index );
    	applyAttributes();
    	return attribute;
    }
    
    /**
     * Same as the four-argument form with a null target.
     */
    @JavascriptInterface
    public Attribute setAttribute( int index , String name , String value ){
    	return setAttribute( index , name , value , null );
    }
    
    @JavascriptInterface
    public Object getScan(){ return this.scan; }
    
    /**
     * Anything that is not a UffAsset, null included, clears the scan. Passing the current scan
     * again returns at once without touching the native side.
     */
    @JavascriptInterface
    public void setScan( Object asset ){
    	if( !( asset instanceof UffAsset ) ) asset = null;
    	
    	if( this.scan == asset ) return;
    	
    	// Holding scanLock stops this swap from running at the same time as updateScan or
    	// adjustScan, which take the same lock. The native side receives the new data before the
    	// Java reference and the asset registration change.
    	synchronized( this.scanLock ){
    		ShadowRenderer.setScan( this.nativeData ,
                asset == null ? null : ((UffAsset)asset).getNativeData()
            );
    		this.scan = replaceAsset( (UffAsset)asset , this.scan );
    	}
    }
    
    /**
     * Returns null on success, or a failure message that is also logged. It runs under scanLock,
     * like setScan and adjustScan.
     */
    @JavascriptInterface
    public String updateScan( String method , String validation ){
    	synchronized( this.scanLock ){
    		String result = ShadowRenderer.updateScan( this.nativeData , method , validation );
    		if( result != null ) Console.log( "[GL] updateScan failed : " + result );
    		return result;
    	}
    }
    
    /**
     * Same result convention as updateScan: null on success, a logged message on failure.
     */
    @JavascriptInterface
    public String adjustScan( String parameters ){
    	synchronized( this.scanLock ){
	    	String result = ShadowRenderer.adjustScan( this.nativeData , parameters );
	    	if( result != null ) Console.log( "[GL] adjustScan failed : " + result );
	    	return result;
    	}
    }
    
    /**
     * Buffer filled by the native side, assigned once in the constructor and exposed to JavaScript
     * as 16 floats.
     */
    public final ByteBuffer scanOffsetMatrix;
    /**
     * Guards only the three scan calls; it is separate from the nativeData lock used by the other
     * methods.
     */
    private Object scanLock = new Object();
    
    /**
     * Wraps the first 16 floats of the buffer, a 4 by 4 matrix. JavaScript callers use the
     * getScanOffsetMatrix shim added by init, which turns this object into an array.
     */
    @JavascriptInterface
    public Object _getScanOffsetMatrix(){
    	return new Javascript.FloatArray( this.scanOffsetMatrix , 0 , 4 * 4 );
    }
    
    @JavascriptInterface
    public float getScanScale(){
    	return ShadowRenderer.getScanScale( this.nativeData );
    }
    
    @JavascriptInterface
    public void setScanScale( float value ){
    	ShadowRenderer.setScanScale( this.nativeData , value );
    }
    
    @JavascriptInterface
    public Object getModel(){ return this.model; }
    
    /**
     * As in setScan, a non-UffAsset becomes null and the same instance is ignored. The native
     * model is replaced first, under the given namespace, and then the Java reference. Attributes
     * are reapplied only while a model remains, since applyAttributes needs one.
     */
    @JavascriptInterface
    public void setModel( Object asset , String namespace ){
    	if( !( asset instanceof UffAsset ) ) asset = null;
    	
    	if( this.model == asset ) return;
    	
    	ShadowRenderer.setModel( this.nativeData , 
    		asset == null ? null : ((UffAsset)asset).getNativeData() ,
			namespace
		);
    	
    	this.model = replaceAsset( (UffAsset)asset , this.model );
    	if( this.model != null ) applyAttributes();
    }
    
    /**
     * Uses an empty namespace.
     */
    @JavascriptInterface
    public void setModel( Object asset ){
    	setModel( asset , "" );
    }
    
    @JavascriptInterface
    public Object getScene(){ return this.scene; }
    
    /**
     * There is no early return for the same instance. In that case replaceAsset leaves the
     * registration unchanged, and the native setScene is still called.
     */
    @JavascriptInterface
    public void setScene( Object asset ){
    	if( !( asset instanceof UffAsset ) ) asset = null;
    	
    	this.scene = replaceAsset( (UffAsset)asset , this.scene );
    	
    	ShadowRenderer.setScene( this.nativeData , 
    		asset == null ? null : ((UffAsset)asset).getNativeData() 
		);
    }
    
    @JavascriptInterface
    public Object getAnimation(){ return this.animation; }
    
    /**
     * Swaps the animation in through replaceAsset, then gives its native data, duration and
     * auto-reverse flag to the native side. A non-UffAsset clears it.
     */
    @JavascriptInterface
    public void setAnimation( Object asset , float duration , boolean autoReverse ){
    	if( !( asset instanceof UffAsset ) ) asset = null;
    	
    	this.animation = replaceAsset( (UffAsset)asset , this.animation );
    	
    	ShadowRenderer.setAnimation( this.nativeData ,
    		asset == null ? null : ((UffAsset)asset).getNativeData(),
			duration ,
			autoReverse
		);
    }
    
    /**
     * Defaults autoReverse to true.
     */
    @JavascriptInterface
    public void setAnimation( Object asset , float duration ){
    	setAnimation( asset , duration , true );
    }
    
    /**
     * Defaults duration to 0 and autoReverse to true.
     */
    @JavascriptInterface
    public void setAnimation( Object asset ){
        setAnimation( asset , 0.0f );
    }
    
    @JavascriptInterface
    public Object getCameraAnimation(){ return this.cameraAnimation; }
    
    /**
     * Stores the reference directly, without replaceAsset. Under the nativeData lock it passes the
     * bone name, the model name and the offset, packed as a three-float array, to the native side.
     */
    @JavascriptInterface
    public void setCameraAnimation( Object asset , String modelName , String boneName , float offsetX , float offsetY , float offsetZ ){
    	if( !( asset instanceof UffAsset ) ) asset = null;
    	
    	this.cameraAnimation = (UffAsset)asset;
    	
    	synchronized( this.nativeData ){
	    	ShadowRenderer.setCameraAnimation( this.nativeData ,
	    		asset == null ? null : ((UffAsset)asset).getNativeData(),
				boneName,
				modelName,
	    		new float[]{
    				offsetX , offsetY , offsetZ
	    		}
			);
    	}
    }
    
    @JavascriptInterface
    public Object getOutfit( String namespace ){
    	return this.outfits.get( namespace );
    }
    
    /**
     * Map put and remove both return the value previously stored under namespace, so replaceAsset
     * receives the old outfit in one step. Example: with A under "hat", setOutfit("hat", B)
     * unregisters A and registers B; setOutfit("hat", null) unregisters A and deletes the key;
     * passing A again leaves the registration as it is. The native side gets the call in every
     * case, with null asset data for a removal.
     */
    @JavascriptInterface
    public void setOutfit( String namespace , Object asset , String boneName ){
        if( !( asset instanceof UffAsset ) ) asset = null;
        
        replaceAsset( 
    		(UffAsset)asset ,
    		( asset == null ? this.outfits.remove ( namespace ) :
    										  this.outfits.put( namespace , (UffAsset)asset ) )
    	);
        
        ShadowRenderer.setOutfit(
        	this.nativeData ,
        	namespace ,
        	asset == null ? null : ((UffAsset)asset).getNativeData() ,
			boneName
        );
    }
    
    /**
     * Uses an empty bone name.
     */
    @JavascriptInterface
    public void setOutfit( String namespace , Object asset ){
        setOutfit( namespace , asset , "" );
    }
    
    /**
     * Loads an animation from the channel and swaps it in through replaceAsset. If a model is set,
     * it attaches the animation to that model directly instead of calling the native setAnimation
     * used by the JavaScript setters.
     */
    public void loadAnimation( ReadableByteChannel source ){
    	this.animation = replaceAsset( UffAsset.load( source ) , this.animation );
    	if( this.model != null ) this.model.setAnimation( animation , null , 200.0f , 0 );
    }
    
    /**
     * Keeps the asset registration in step with a field. For the same instance it returns at once.
     * Otherwise it unregisters previous and registers asset, and either one may be null. It
     * returns asset so callers can assign it to the field being replaced.
     */
    private UffAsset replaceAsset( UffAsset asset , UffAsset previous ){
    	if( asset == previous ) return asset;
		if( previous != null ) removeAsset( previous );
		if     ( asset != null ) addAsset( asset );
		return asset;
    }
    
    /**
     * This method and the following fifteen add and remove wrappers all lead into two native calls
     * under the nativeData lock. The add flag chooses between adding and removing. A null
     * namespace targets the model, while a namespace targets that outfit. originBone is null
     * unless the overload takes it.
     */
    @JavascriptInterface
    public void addModelBoundary( String boneName , float dimension , int direction ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, true
    			, null
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeModelBoundary( String boneName , float dimension , int direction ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, false
    			, null
    			, null
        	);
    	}
    }
    
    /**
     * Same pattern for bone scale, passing three per-axis scale factors instead of a dimension and
     * direction.
     */
    @JavascriptInterface
    public void addModelBoneScale( String boneName , float scaleX , float scaleY , float scaleZ ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, true
    			, null
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeModelBoneScale( String boneName , float scaleX , float scaleY , float scaleZ ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, false
    			, null
    			, null
        	);
    	}
    }
    
    /**
     * Overload that also passes originBone to the native call.
     */
    @JavascriptInterface
    public void addModelBoundary( String boneName , float dimension , int direction , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, true
    			, null
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeModelBoundary( String boneName , float dimension , int direction , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, false
    			, null
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void addModelBoneScale( String boneName , float scaleX , float scaleY , float scaleZ , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, true
    			, null
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeModelBoneScale( String boneName , float scaleX , float scaleY , float scaleZ , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, false
    			, null
    			, originBone
        	);
    	}
    }
    
    /**
     * The outfit forms pass the namespace as outfitNamespace, which the model forms leave null.
     */
    @JavascriptInterface
    public void addOutfitBoundary( String namespace , String boneName , float dimension , int direction ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, true
    			, namespace
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeOutfitBoundary( String namespace , String boneName , float dimension , int direction ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, false
    			, namespace
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void addOutfitBoneScale( String namespace , String boneName , float scaleX , float scaleY , float scaleZ ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, true
    			, namespace
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeOutfitBoneScale( String namespace , String boneName , float scaleX , float scaleY , float scaleZ ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, false
    			, namespace
    			, null
        	);
    	}
    }
    
    @JavascriptInterface
    public void addOutfitBoundary( String namespace , String boneName , float dimension , int direction , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, true
    			, namespace
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeOutfitBoundary( String namespace , String boneName , float dimension , int direction , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoundary( this.nativeData
    			, boneName
    			, dimension 
    			, direction
    			, false
    			, namespace
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void addOutfitBoneScale( String namespace , String boneName , float scaleX , float scaleY , float scaleZ , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, true
    			, namespace
    			, originBone
        	);
    	}
    }
    
    @JavascriptInterface
    public void removeOutfitBoneScale( String namespace , String boneName , float scaleX , float scaleY , float scaleZ , String originBone ){
    	synchronized( this.nativeData ){
        	ShadowRenderer.addOrRemoveModelOrOutfitBoneScale( this.nativeData
    			, boneName
    			, scaleX , scaleY , scaleZ
    			, false
    			, namespace
    			, originBone
        	);
    	}
    }
    
    private static native void addOrRemoveModelOrOutfitBoundary( ByteBuffer nativeData , String boneName , float dimension , int direction , boolean add , String outfitNamespace , String originBoneName );
    private static native void addOrRemoveModelOrOutfitBoneScale( ByteBuffer nativeData , String boneName , float scaleX , float scaleY , float scaleZ , boolean add , String outfitNamespace , String originBoneName );
    
    /**
     * Calls the native updateBoundaries under the same nativeData lock that the add and remove
     * wrappers hold, so it never overlaps one of them.
     */
    @JavascriptInterface
    public void applyModifiers(){
    	synchronized( this.nativeData ){ ShadowRenderer.updateBoundaries( this.nativeData ); }
    }
    
    /**
     * Not exposed to JavaScript; runs the native reset under the nativeData lock.
     */
    public void resetModelAndOutfits(){
    	synchronized( this.nativeData ){ ShadowRenderer.resetModelAndOutfits( this.nativeData ); }
    }
    
    private static native 	void 		updateBoundaries( ByteBuffer nativeData );
    private static native 	void 		resetModelAndOutfits( ByteBuffer nativeData );
    private static native 	String 		adjustScan( ByteBuffer nativeData , String parameters );
    private static native 	String 		updateScan( ByteBuffer nativeData , String method , String parameter );
    private static native 	float  		getScanScale( ByteBuffer nativeData );
    private static native 	void		setScanScale( ByteBuffer nativeData , float scale );
    private static native 	ByteBuffer 	getScanOffsetMatrix( ByteBuffer nativeData );
    private static native 	void 		setScan( ByteBuffer nativeData , ByteBuffer scanFile );
    private static native 	boolean 	isPlaying( ByteBuffer nativeData );
    private static native 	void    	play( ByteBuffer nativeData , boolean state );
    private static native 	void        pan( ByteBuffer nativeData , float yaw , float pitch , float x , float y );
    private static native 	void        setCameraTargetLimits( ByteBuffer nativeData , float minX , float maxX , float minY , float maxY , float height);
    private static native 	void        zoom( ByteBuffer nativeData , float distance );
    private static native 	void        setCameraDistanceLimits( ByteBuffer nativeData , float min , float max );
    private static native 	void        rotate( ByteBuffer nativeData , float yaw , float pitch , float x , float y );
    private static native 	void        setCameraRotationLimits( ByteBuffer nativeData , float minYaw , float maxYaw , float minPitch , float maxPitch , float minRoll, float maxRoll );
    private static native 	void		setMargin( ByteBuffer nativeData , float top , float right , float bottom , float left );
   private static native 	void		enableCameraAnimation( ByteBuffer nativeData , boolean enabled , float intensity );
    private static native 	void		setModel( ByteBuffer nativeData , ByteBuffer modelFile , String name );
    private static native 	void		setScene( ByteBuffer nativeData , ByteBuffer sceneFile );
    private static native 	void		setCameraAnimation( ByteBuffer nativeData , ByteBuffer animationFile , String boneName , String modelName , float[] offset );
    private static native 	void		setAnimation( ByteBuffer nativeData , ByteBuffer animationFile , float duration , boolean autoReverse);
    private static native 	void		setOutfit( ByteBuffer nativeData , String namespace , ByteBuffer asset , String boneName );
    
    /**
     * Last margins given to setMargin, in top, right, bottom, left order. paintGL reads them to
     * compute the inner size and to restore the native margins after the recording pass.
     */
    protected float[] 		margin = new float[]{ 0.0f , 0.0f , 0.0f , 0.0f };
    
    public void pause( boolean paused ){}
    /**
     * Pan, zoom and rotate have no JavascriptInterface annotation, so only Java code can reach
     * them; the limit setters next to them are exposed.
     */
    public void pan( float offsetX , float offsetY , float velocityX , float velocityY ){
    	ShadowRenderer.pan( this.nativeData , offsetX , offsetY , velocityX , velocityY );
    }
    
    @JavascriptInterface
    public void setCameraTargetLimits( float minX , float maxX , float minY , float maxY , float maxHeight ){
    	ShadowRenderer.setCameraTargetLimits( this.nativeData , minX , maxX , minY , maxY , maxHeight );
    }
    
    public void zoom( float velocity ){
    	ShadowRenderer.zoom( this.nativeData , velocity );
    }
    
    @JavascriptInterface
    public void setCameraDistanceLimits( float min , float max ){
    	ShadowRenderer.setCameraDistanceLimits( this.nativeData , min , max );
    }
    
    public void rotate( float offsetX , float offsetY , float velocityX , float velocityY ){
    	ShadowRenderer.rotate( this.nativeData , offsetX , offsetY , velocityX , velocityY );
    }
    
    /**
     * Takes the pitch limits first but passes the yaw limits first, because the native call takes
     * yaw, then pitch, then roll.
     */
    @JavascriptInterface
    public void setCameraRotationLimits( float minPitch , float maxPitch , float minYaw , float maxYaw , float minRoll , float maxRoll ){
    	ShadowRenderer.setCameraRotationLimits( this.nativeData , minYaw , maxYaw , minPitch , maxPitch , minRoll , maxRoll );
    }
    
    /**
     * Sets both roll limits to 0.
     */
    @JavascriptInterface
	public void setCameraRotationLimits( float minPitch , float maxPitch , float minYaw , float maxYaw ){
    	ShadowRenderer.setCameraRotationLimits( this.nativeData , minYaw , maxYaw , minPitch , maxPitch , 0.0f , 0.0f );
	}
    
    /**
     * Stores the margins before passing them on, because paintGL sets the native margins to zero
     * for each recorded frame and needs these values to restore them.
     */
    public void setMargin( float top , float right , float bottom , float left ){
    	this.margin[0] = top;
    	this.margin[1] = right;
    	this.margin[2] = bottom;
    	this.margin[3] = left;
    	ShadowRenderer.setMargin( this.nativeData , top , right , bottom , left );
    }
    
    public void enableCameraAnimation( boolean enable , float intensity ){
    	ShadowRenderer.enableCameraAnimation( this.nativeData , enable , intensity );
    }
    
    private static float clamp( float value , float minimum , float maximum ){
    	return  ( value > maximum ) ? 						maximum 		:
    			( value < minimum ) ? 						minimum 		:
    			value;
    }
    
    /**
     * MediaRecorder that takes its video frames from its input surface. The constructor configures
     * and prepares it; init creates the GL resources later on the GL thread, and destroy frees
     * them. paintGL drives it through initialization, which stays non-null until init is
     * attempted, and stopRequest, which ends recording once set.
     */
    public static class Recorder extends MediaRecorder{
    	
    	public final int 			width , height;
    	
    	public RenderTarget 		renderTarget;
    	public int 					renderEffectTextureOffsetUniform;
    	public PostProcessingEffect renderEffect;
    	public Bitmap 				overlayBitmap;
    	public int 					overlayTexture = -1;
    	public EGLSurface 			glSurface;
    	
    	/**
    	 * Operations used to report back to JavaScript through Javascript.emit. initialization
    	 * starts non-null, so the first recorded frame runs init and start. stopRequest stays null
    	 * until a stop is requested.
    	 */
    	public Javascript.Operation initialization = new Javascript.Operation() , stopRequest = null;
    	
    	/**
    	 * Records MPEG-4 at 25 frames per second. prepare() is called last, and any MediaRecorder
    	 * failure is thrown to the caller.
    	 */
    	public Recorder( File destination , int width , int height , int bitrate ) throws Exception{
    		this.width  = width;
    		this.height = height;
    		setVideoSource(   	VideoSource.SURFACE 	);
    		setOutputFile( 		destination.getAbsolutePath() );
    		setOutputFormat( 	OutputFormat.MPEG_4 	);
    		setVideoFrameRate( 	25 		);
    		setVideoSize( 		this.width , this.height );
    		
    		// A negative bitrate selects the codec of the high quality camcorder profile and
    		// scales that profile's bitrate by pixel count. The math uses long because the product
    		// of bitrate, width and height overflows an int. Example: a 17000000 bps profile at
    		// 1920 by 1080, recorded at 1280 by 720, gives 17000000 * 921600 / 2073600 = 7555555.
    		if( bitrate < 0 ){
    			// Scale the high quality profile bitrate to the requested video size
    			CamcorderProfile profile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
        		setVideoEncoder( 		profile.videoCodec 								);
        		setVideoEncodingBitRate( ( (int)( (long)profile.videoBitRate * this.width * this.height / ( (long)profile.videoFrameWidth * profile.videoFrameHeight ) ) ) );
        	}else{
        		// Any other bitrate, 0 included, is used as given with H.264.
        		setVideoEncoder( 		VideoEncoder.H264 							);
        		setVideoEncodingBitRate( bitrate );
    		}

    		prepare();
    	}
    	
    	/**
    	 * Needs the renderer's EGL display and context current, as they are when paintGL calls it.
    	 * It allocates a power-of-two render target at least width by height, builds the copy
    	 * shader, uploads any overlay, and creates an EGL window surface on the recorder's input
    	 * surface. Example: 1080 by 1620 gives a 2048 by 2048 target.
    	 */
    	public void init( int width , int height ) throws Exception{
    		int w2 = nextPow2( width );
    		int h2 = nextPow2( height );
    		
    		this.renderTarget 	= new RenderTarget( w2 , h2 );
    		// The vertex shader maps clip-space x and y from -1..1 to 0..1, multiplies them by
    		// textureOffset.xy and adds textureOffset.zw. paintGL sets xy to the inner size
    		// divided by the target size, so only the rendered part of the larger texture is
    		// sampled; for example, 1080 / 2048 is about 0.527.
    		this.renderEffect	= new PostProcessingEffect(
    			"attribute vec4 glVertex; " +
    			"uniform vec4 textureOffset; " +
    			"varying vec2 texCoord0;" +
    		    "void main(void) { gl_Position = glVertex; texCoord0 = (glVertex.xy * 0.5 + 0.5) * textureOffset.xy + textureOffset.zw; }" ,
    			"precision highp float; " +
    			"uniform sampler2D glTexture0; " +
    			"varying vec2 texCoord0;" +
    		    "void main(void) { gl_FragColor = texture2D(glTexture0, texCoord0 ); " +
    			"}" ,
    			"glVertex" , "glTexture0"
    		){
    			@Override
    			protected void init( int programId ){
    				// Runs when the program is built and stores the location of the textureOffset
    				// uniform for paintGL.
    				ShadowRenderer.Recorder.this.renderEffectTextureOffsetUniform = GLES20.glGetUniformLocation( programId , "textureOffset" );
    			}
    		};
    		
    		// The overlay bitmap must be assigned before init, or it is never uploaded as a
    		// texture.
    		if( this.overlayBitmap != null ) this.overlayTexture = GLRenderer.loadTexture( this.overlayBitmap );
    		
    		int[] surfaceAttribs = new int[]{ EGL10.EGL_NONE }; 
    		EGL10 egl = (EGL10)EGLContext.getEGL();
    		EGLDisplay display = egl.eglGetCurrentDisplay();
    		// getSurface returns the recorder's input surface, which is available because prepare
    		// already ran in the constructor.
    		this.glSurface = egl.eglCreateWindowSurface( display , GLRenderer.chooseConfig( egl , display , true ) , getSurface() , surfaceAttribs );
    	}
    	
    	/**
    	 * GL objects are freed through the current context and EGL display, which are current when
    	 * paintGL calls this method.
    	 */
    	public void destroy(){
    		if( this.renderTarget != null ){ 
    			this.renderTarget.release(); this.renderTarget = null;
    		}
    		if( this.glSurface != null ){
    			EGL10 egl = (EGL10)EGLContext.getEGL();
    			egl.eglDestroySurface( egl.eglGetCurrentDisplay() , this.glSurface );
    			this.glSurface = null;
    		}
    		if( this.renderEffect != null ){ 
    			this.renderEffect.release(); this.renderEffect = null;
    		}
    		if( this.overlayBitmap != null ){ 
    			GLES20.glDeleteTextures( 1 , new int[]{ this.overlayTexture } , 0 );
    			this.overlayBitmap.recycle();
    		}
    		// The encoder and the output file are freed last.
    		release();
    	}
    }
    
    @Override
    protected  void paintGL( GL10 gl ){
    	// With a recorder attached, a stop request is handled first. Otherwise the frame is
    	// recorded, and the method returns without the plain paint at the end.
    	if( this.recorder != null ){
    		// Stopping reports either complete or the error text to the requester and then frees
    		// the recorder. The frame itself is then painted normally by the call at the end.
    		if( this.recorder.stopRequest != null ){
	    		try{
		    		this.recorder.stop();
		    		Javascript.emit( this.recorder.stopRequest , "complete" );
	    		}catch( Exception error ){
	    			Javascript.emit( this.recorder.stopRequest , "error"      , error.toString() );
	    		}
	    		this.recorder.destroy();
	    		this.recorder = null;
        	}else{
		    	
		    	// The inner size is the surface size minus the margins, each margin pair rounded
		    	// up. Example: a 1080 by 1920 surface with top 100, bottom 200 and no side margins
		    	// gives 1080 by 1620.
		    	int innerWidth  = this.surfaceWidth  - (int)Math.ceil( this.margin[1] + this.margin[3] );
		    	int innerHeight = this.surfaceHeight - (int)Math.ceil( this.margin[0] + this.margin[2] );
		    	
		    	// The operation is cleared before the attempt, so init and start are tried only
		    	// once. On failure the error and its stack are logged, the requester gets the
		    	// message, the recorder is dropped, and this frame is painted normally.
		    	if( this.recorder.initialization != null ){
			    	Javascript.Operation initialization = this.recorder.initialization;
			    	this.recorder.initialization = null;
		    		try{ /* Lazy init */
		    			this.recorder.init( innerWidth , innerHeight );
		    			this.recorder.start();
		    			Javascript.emit( initialization , "complete" );
		    		}catch( Exception error ){
		    			Console.log( "[GL] Recorder initilization failed : " + error.getMessage() );
		    			for( StackTraceElement trace : error.getStackTrace() ) Console.log( trace.toString() );
		    			Javascript.emit( initialization , "error" , error.getMessage() );
			    		this.recorder.destroy();
			    		this.recorder = null;
			    		super.paintGL( gl );
			    		return;
		    		}
		    	}
		    	
			    // The current draw and read surfaces are saved so the screen surface can be made
			    // current again after writing to the recorder's surface.
			    EGL10 egl = (EGL10)EGLContext.getEGL();
			    EGLSurface  eglSurfaceDraw = egl.eglGetCurrentSurface( EGL10.EGL_DRAW );
			    EGLSurface  eglSurfaceRead = egl.eglGetCurrentSurface( EGL10.EGL_READ );
			    EGLDisplay     eglDisplay  = egl.eglGetCurrentDisplay();
			    
			    // Render the scene into the offscreen target without margins
			    int framebufferBackup = this.recorder.renderTarget.bindFramebuffer();
			    
			    // Inside the offscreen framebuffer the scene is drawn at the inner size with zero
			    // margins. The framebuffer value returned by bindFramebuffer is kept so it can be
			    // bound again below.
			    setMargin(   nativeData ,
			    	0.0f , 0.0f , 0.0f , 0.0f
			    );
			    
			    resizeGL(    nativeData , innerWidth , innerHeight 	 );
			    super.paintGL(    		    								 gl );
			    
			    // Restoring the margins and the full surface size leaves the native state as it
			    // was for the next plain frame.
			    setMargin(   nativeData ,
			    	this.margin[0] , this.margin[1] , this.margin[2] , this.margin[3]
				);
			    
			    resizeGL(    nativeData , this.surfaceWidth , this.surfaceHeight );
			    
			    // With the earlier framebuffer bound again, the offscreen texture is copied to it
			    // through renderEffect.
			    GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER , framebufferBackup );
			    
			    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			    this.recorder.renderTarget.bindTexture( GLES20.GL_CLAMP_TO_EDGE , GLES20.GL_LINEAR , GLES20.GL_LINEAR );
			    
			    this.recorder.renderEffect.bind();
			    // Limits sampling to the used part of the texture, with no shift.
			    GLES20.glUniform4f(
			    	this.recorder.renderEffectTextureOffsetUniform ,
			    	innerWidth  / (float)this.recorder.renderTarget.getWidth (),
			    	innerHeight / (float)this.recorder.renderTarget.getHeight(),
			    	0.0f, 0.0f
			    );

			    // The clear to black happens only when margins leave area outside the inner
			    // rectangle. The copy is placed at the left and bottom margins because the GL
			    // viewport origin is the bottom-left corner.
			    GLES20.glClearColor( 0.0f , 0.0f , 0.0f , 1.0f );
			    if( innerWidth != this.surfaceWidth || innerHeight != this.surfaceHeight ){
			    	GLES20.glViewport(    0 ,    0 , this.surfaceWidth , this .surfaceHeight );
			    	GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
			    }
			    GLES20.glViewport( (int)this.margin[3] , (int)this.margin[2] , innerWidth , innerHeight );
			    this.recorder.renderEffect.draw();
			    
			    // Makes the recorder's surface current with the same context, so the offscreen
			    // texture and the shader can still be used on it.
			    if( egl.eglMakeCurrent( eglDisplay , this.recorder.glSurface   , this.recorder.glSurface , egl.eglGetCurrentContext() ) ){
			    
			    	// Letterbox the rendered image into the recorder frame
					int innerPosX  , innerPosY  ,
						innerWidth2 , innerHeight2;
					
				    // Fits the inner image into the recorder frame while keeping its aspect ratio,
				    // comparing aspects by cross-multiplying. Example: inner 1080 by 1620 into
				    // 1280 by 720: 1080 * 720 = 777600 is not greater than 1620 * 1280 = 2073600,
				    // so the height is 720, the width is 1080 * 720 / 1620 = 480, and x is (1280 -
				    // 480) / 2 = 400.
				    if( innerWidth * this.recorder.height > innerHeight * this.recorder.width ){
				    	innerPosX   = 0;
				    	innerWidth2  = this.recorder.width;
				    	innerHeight2 = innerHeight * this.recorder.width / innerWidth ;
				    	innerPosY    = ( this.recorder.height - innerHeight2 ) / 2;
				    }else{
				    	innerPosY   = 0;
				    	innerHeight2 = this.recorder.height;
				    	innerWidth2  = innerWidth * this.recorder.height / innerHeight;
				    	innerPosX    = ( this.recorder.width - innerWidth2 ) / 2;
				    }
				    
				    // Black bars are cleared only when the image does not fill the frame. The
				    // textureOffset uniform set for the screen copy still applies to this draw.
				    if( innerWidth2 != this.recorder.width || innerHeight2 != this.recorder.height ){
				    	GLES20.glViewport(    0 ,    0 , this.recorder.width , this .recorder.height );
				    	GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
				    }
				    GLES20.glViewport( innerPosX , innerPosY , innerWidth2 , innerHeight2 );
				    this.recorder.renderEffect.draw();
				    
				    if( this.recorder.overlayBitmap != null ){

				    	// The offset (1, -1, 0, 1) samples the whole overlay texture flipped
				    	// vertically: clip y of -1 maps to v = 1, and y of 1 maps to v = 0.
				    	GLES20.glUniform4f( this.recorder.renderEffectTextureOffsetUniform, 1.0f, -1.0f , 0.0f , 1.0f );
				    	
				    	// The overlay texture replaces the offscreen one on unit 0 and is blended
				    	// over the scene by its alpha.
				    	GLES20.glBindTexture(           GLES20.GL_TEXTURE_2D , this.recorder.overlayTexture );
				    	GLES20.glTexParameteri(  		GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S    , GLES20.GL_CLAMP_TO_EDGE 	);
				    	GLES20.glTexParameteri(  		GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T    , GLES20.GL_CLAMP_TO_EDGE 	);
				    	GLES20.glTexParameteri(  		GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR 			);
				    	GLES20.glTexParameteri(  		GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR 			);
				    	
				    	GLES20.glEnable(GLES20.GL_BLEND);
				    	GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
				    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
				    	
				    	int overlayWidth  = this.recorder.overlayBitmap.getWidth();
				    	int overlayHeight = this.recorder.overlayBitmap.getHeight();

				    	int overlayPosX , overlayPosY , overlayWidth2 , overlayHeight2;
				    
				    	// The overlay is fitted and centred inside the letterboxed rectangle the
				    	// same way the scene was fitted into the frame, then shifted by that
				    	// rectangle's position.
				    	if( overlayWidth * innerHeight2 > overlayHeight * innerWidth2 ){
				    		overlayPosX   =  0;
				    		overlayWidth2  = innerWidth2;
				    		overlayHeight2 = overlayHeight * innerWidth2 / overlayWidth ;
				    		overlayPosY   = ( innerHeight2 - overlayHeight2 ) / 2;
				    	}else{
				    		overlayPosY   =  0;
				    		overlayHeight2 = innerHeight2;
				    		overlayWidth2  = overlayWidth * innerHeight2 / overlayHeight;
				    		overlayPosX   = ( innerWidth2 - overlayWidth2 ) / 2;
				    	}
				    	GLES20.glViewport( innerPosX + overlayPosX , innerPosY + overlayPosY , overlayWidth2 , overlayHeight2 );
				    	this.recorder.renderEffect.draw();
				    }
				    
				    // Swapping the buffers of the recorder's surface hands the frame to
				    // MediaRecorder. The saved screen surfaces are then made current again.
				    GLES20.glFlush();
				    egl.eglSwapBuffers( eglDisplay , this.recorder.glSurface );
				    egl.eglMakeCurrent( eglDisplay , eglSurfaceDraw , eglSurfaceRead , egl.eglGetCurrentContext() );
			    }else Console.log( "[GL] Failed to make Recorder Surface current EGL" );
			    
	    		// Resets the viewport, the program and the array buffer binding for the next
	    		// frame. The return skips super.paintGL because the scene has already been drawn.
	    		GLES20.glViewport( 0 , 0 , this.surfaceWidth , this.surfaceHeight );
		    	GLES20.glUseProgram(              	 0 );
		    	GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER , 0 );
		    	return;
	    	}
    	}
    	// Reached when no recorder is attached, or right after a stop request, to paint the frame
    	// directly.
    	super.paintGL( gl );
    }
}
