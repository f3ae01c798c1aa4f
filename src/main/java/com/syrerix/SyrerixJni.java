/*
 * Wraps a native library in a single shared object for audio noise suppression, a pitch and tempo
 * processor, device connection, WAV test file output and JPEG or surface drawing calls. Native
 * create calls return long handles that are kept in fields. Each public wrapper passes its stored
 * handle to the native call of the same job, so the matching open or init call must come first.
 * The close calls for the pitch processor and the WAV file set their field back to 0 after the
 * native delete.
 */
package com.syrerix;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Surface;

public class SyrerixJni {
    private static final String TAG = "SyreRix";
    private static SyrerixJni mInstance = null;

    static {
        // Runs once when the class is initialized, before any native method can be reached; if the
        // library cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("naxclowsdk");
    }

    /**
     * The outer check skips locking once the object exists, and the inner check under the class
     * lock makes only one of several threads racing on the first call construct it.
     */
    public static SyrerixJni instance() {
        if (null == mInstance) {
            synchronized (SyrerixJni.class) {
                if (null == mInstance) {
                    mInstance = new SyrerixJni();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private, so instance() is the only way to get an object.
     */
    private SyrerixJni() {

    }

    /**
     * Each call stores a new handle, replacing the last one, and Release and suppressNoise only
     * ever see the latest handle.
     */
    public void Init() {
        SyrerixLog.d(TAG, "jni init");
        noiseSuppressHandle = initNoiseSuppress();
    }

    public void Release() {
        releaseNoiseSuppress(noiseSuppressHandle);
    }

    public byte[] suppressNoise(byte[] in) {
        return noiseSuppress(noiseSuppressHandle, in);
    }

    /**
     * Must be called before any setter, putPcmData or pullData, since they all pass
     * soundTouchHandle, which is 0 until this runs.
     */
    public void openSoundTouchHandle(){
        soundTouchHandle = newSoundTouchInstance();
    }

    public void closeSoundTouchHandle(){
        // The handle is cleared after the delete so the field no longer refers to the deleted
        // instance.
        deleteSoundTouchInstance(soundTouchHandle);
        soundTouchHandle = 0;
    }

    public String getSoundTouchVersion(){
        return getSoundTouchVersionString();
    }

    public void setSampleRate(int sampleRate){
        // Resolves to the private native overload taking a long and an int, chosen by parameter
        // list, so this does not call itself.
        setSampleRate(soundTouchHandle, sampleRate);
    }

    public void setChannels(int channels){
        setSoundTouchChannels(soundTouchHandle, channels);
    }

    public void setTempo(float tempo){
        setSoundTouchTempo(soundTouchHandle, tempo);
    }

    public void setPitchSemiTones(float pitch){
        setSoundTouchPitchSemiTones(soundTouchHandle, pitch);
    }

    public void setSpeed(float speed){
        setSoundTouchSpeed(soundTouchHandle, speed);
    }

    public void putPcmData(byte[] in){
        // Input fed here is read back through pullData on the same handle, so both must use the
        // same open instance.
        putPcmData(soundTouchHandle, in);
    }

    public byte[] pullData(){
        return pullData(soundTouchHandle);
    }

    public void newConnect(String serverIp, int serverPort, String cliId, String cliToken, String deviceId, String deviceToken) {
        // The int result of the native connect is dropped, so the caller gets no status from this
        // method.
        newDeviceConnect(serverIp, serverPort, cliId, cliToken, deviceId, deviceToken);
    }

    public void testNewWavOutFile(int sampleRate, int bitsPerSample, int channelNums){
        // The file always lands at the root of external storage as test.wav; a second call stores
        // a new handle in place of the first.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.wav";
        wavFileHandle = testNewWavFile(filename,sampleRate,bitsPerSample,channelNums);
    }

    public void testWriteWavOutFile(byte[] in){
        testWriteData(wavFileHandle, in);
    }

    public void testDeleteWavOutFile(){
        testDeleteWavFile(wavFileHandle);
        wavFileHandle = 0;
    }

    /**
     * Each handle is 0 until its create call runs.
     */
    private long wavFileHandle = 0;
    private long soundTouchHandle = 0;
    private long noiseSuppressHandle = 0;

    public native void testCreateFifo(String filename);
    public native void testDrawBitmap(Bitmap bmp);
    public native void testReleaseFifo();
    public native int testGetFps();
    public native void decodeJpeg(byte[] in);
    // 使用surface解码jpg数据
    public native void bindSurface(Surface surface);
    public native void unbindSurface();
    public native void openOutputFile(String filename);
    public native void closeOutputFile();
    public native void testConvertRgb24ToYuv420(byte[] in, int width, int height, byte[] out);

    private void onJpgFrame(byte[] in) { // 回调 Jpg frame

    }

    private void onPcmFrame(byte[] in) { // 回调 Pcm frame

    }

    private native int newDeviceConnect(
        String serverIp, int serverPort,
        String cliId, String cliToken,
        String devId, String devToken
    );
    private native int deleteDeviceConnect(String deviceId);
    private native long initNoiseSuppress();
    private native void releaseNoiseSuppress(long handle);
    private native byte[] noiseSuppress(long handle, byte[] in);
    private native long newSoundTouchInstance();//创建SoundTouch对象
    private native void deleteSoundTouchInstance(long handle);//删除SoundTouch对象
    private native String getSoundTouchVersionString();//获取SoundTouch版本信息
    private native String getSoundTouchErrorString();//获取SoundTouch错误信息
    private native void setSampleRate(long handle, int sampleRate);//设置采样率
    private native void setSoundTouchChannels(long handle, int numChannels);//设置通道数
    private native void setSoundTouchTempo(long handle, float tempo);//设置节奏
    private native void setSoundTouchPitchSemiTones(long handle, float pitch);//设置音高（半音）
    private native void setSoundTouchSpeed(long handle, float speed);//设置速度
    private native void putPcmData(long handle, byte[] rawData);//输入pcm原始数据，处理之后在使用pullData获取数据
    private native byte[] pullData(long handle);//获取输出数据
    private native long testNewWavFile(String filename, int sampleRate, int bitsPerSample, int channelNums);//创建wav文件输出
    private native void testWriteData(long handle, byte[] pcmData);//写pcm原始数据到wav文件中
    private native void testDeleteWavFile(long handle);//关闭删除wav输出文件
}
