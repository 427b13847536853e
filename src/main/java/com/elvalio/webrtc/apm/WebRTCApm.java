package com.elvalio.webrtc.apm;

import android.os.Build;

/**
 * WebRTC APM (Audio Processing Module) 音频处理模块
 * 集成AGC（自动增益控制）、AEC（回声消除）、NS（噪声抑制）、HPF（高通滤波）
 * 
 * 使用示例:
 * <pre>
 * WebRTCApm apm = new WebRTCApm(8000, false);
 * apm.initialize(true, true, false, false, true, false);
 * boolean success = apm.processStream(inputData, 0, inputData.length, outputData, 0);
 * apm.release();
 * </pre>
 */
public class WebRTCApm {
	
	static {
		// The library is loaded once, when the class initializes, before any native method can
		// run. If it is missing, class initialization fails.
		System.loadLibrary("webrtc_apm");
	}
	
	// ============ 实例管理 ============
	private int sampleRate = 0;
	/**
	 * This is set in the constructor and goes back to -1 only on release.
	 */
	private int classID = -1;
	private boolean isReleased = false;
	
	private static int instanceCount = 0;
	private static final Object instanceLock = new Object();
	
	// ============ 构造函数 ============
	
	/**
	 * 构造函数
	 * @param sampleRate 采样率（Hz）
	 * @param debug 是否启用调试
	 */
	public WebRTCApm(int sampleRate, boolean debug) {
		// IDs are handed out under a static lock so that concurrent constructors never get the
		// same ID. The counter is never decremented, so IDs start at 1 and are not reused. Every
		// native call uses this ID to find its instance.
		synchronized (instanceLock) {
			instanceCount++;
			classID = instanceCount;
		}
		
		this.sampleRate = sampleRate;
		
		// 根据Android版本调整延迟
		short streamDelay = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? (short) 110 : (short) 220;
		
		// The native instance is created before the delay is set, because setStreamDelayMS looks
		// the instance up by classID. The delay is 110 ms when SDK_INT is above 21, and 220 ms
		// otherwise.
		create(classID, sampleRate, debug);
		setStreamDelayMS(classID, streamDelay);
	}
	
	/**
	 * 获取WebRTCApm实例（向后兼容方法）
	 * @param sampleRate 采样率（Hz）
	 * @param debug 是否启用调试
	 * @return WebRTCApm实例
	 * @deprecated 建议使用new WebRTCApm()直接创建实例
	 */
	@Deprecated
	public static WebRTCApm getInstance(int sampleRate, boolean debug) {
		return new WebRTCApm(sampleRate, debug);
	}
	
	/**
	 * 初始化APM模块
	 * @param noiseSuppression 是否启用噪声抑制
	 * @param echoCancellation 是否启用AEC（回声消除）
	 * @param echoCancellationMobile 是否启用移动版AEC（AECM）
	 * @param automaticGainControl 是否启用AGC（自动增益控制）
	 * @param automaticGainControl2 是否启用AGC2
	 * @param caHighPass 是否启用高通滤波
	 * @return 初始化是否成功
	 */
	public boolean initialize(boolean noiseSuppression, boolean echoCancellation, boolean echoCancellationMobile,
			boolean automaticGainControl, boolean automaticGainControl2, boolean caHighPass) {
		// Same as the overload below, with a fixed gain factor of 1.
		return initialize(classID, noiseSuppression, echoCancellation, echoCancellationMobile,
				automaticGainControl, automaticGainControl2, caHighPass, 1.0f);
	}
	
	/**
	 * 初始化APM模块（带固定增益因子）
	 * @param noiseSuppression 是否启用噪声抑制
	 * @param echoCancellation 是否启用AEC（回声消除）
	 * @param echoCancellationMobile 是否启用移动版AEC（AECM）
	 * @param automaticGainControl 是否启用AGC（自动增益控制）
	 * @param automaticGainControl2 是否启用AGC2
	 * @param caHighPass 是否启用高通滤波
	 * @param fixed_gain_factor 固定增益因子
	 * @return 初始化是否成功
	 */
	public boolean initialize(boolean noiseSuppression, boolean echoCancellation, boolean echoCancellationMobile,
			boolean automaticGainControl, boolean automaticGainControl2, boolean caHighPass, float fixed_gain_factor) {
		return initialize(classID, noiseSuppression, echoCancellation, echoCancellationMobile,
				automaticGainControl, automaticGainControl2, caHighPass, fixed_gain_factor);
	}
	
	// ============ 主要处理方法 ============
	
	/**
	 * 处理音频流（获取模式 - 获取麦克风音频）
	 * @param inputData 输入音频数据
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @param outputData 输出处理后的音频
	 * @param outOffset 输出偏移
	 * @return 是否处理成功
	 */
	public synchronized boolean processStream(short[] inputData, int nOffset, int nLength, short[] outputData, int outOffset) {
		// After release this returns false, so native code never receives a destroyed or -1 ID.
		if (!isReleased && classID != -1) {
			return processStream(classID, inputData, nOffset, nLength, outputData, outOffset);
		}
		return false;
	}
	
	/**
	 * 处理反向音频流（播放模式 - 在播放前处理）
	 * @param inputData 输入音频数据
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @param outputData 输出处理后的音频
	 * @param outOffset 输出偏移
	 * @return 是否处理成功
	 */
	public synchronized boolean processReverseStream(short[] inputData, int nOffset, int nLength, short[] outputData, int outOffset) {
		if (!isReleased && classID != -1) {
			return processReverseStream(classID, inputData, nOffset, nLength, outputData, outOffset);
		}
		return false;
	}
	
	/**
	 * 原地处理音频流（避免分配新数组）
	 * @param inputData 输入输出数据（原地修改）
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @return 是否处理成功
	 */
	public synchronized boolean processStream(short[] inputData, int nOffset, int nLength) {
		// The processed samples are written back into inputData over the same offset and length.
		if (!isReleased && classID != -1) {
			return processStreamData(classID, inputData, nOffset, nLength);
		}
		return false;
	}
	
	/**
	 * 原地处理反向音频流
	 * @param inputData 输入输出数据（原地修改）
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @return 是否处理成功
	 */
	public synchronized boolean processReverseStream(short[] inputData, int nOffset, int nLength) {
		if (!isReleased && classID != -1) {
			return processReverseStreamData(classID, inputData, nOffset, nLength);
		}
		return false;
	}
	
	/**
	 * 分析反向音频流（用于AEC）
	 * @param inputData 输入音频数据
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @return 是否处理成功
	 */
	public synchronized boolean analyzeReverseStream(short[] inputData, int nOffset, int nLength) {
		if (!isReleased && classID != -1) {
			return analyzeReverseStream(classID, inputData, nOffset, nLength);
		}
		return false;
	}
	
	// ============ 资源管理 ============
	
	/**
	 * 释放资源
	 */
	public void release() {
		// Locking on this makes destroy run at most once, even if release is called concurrently
		// or called again later. Afterwards classID is -1 and isReleased is true.
		synchronized (this) {
			if (!isReleased && classID != -1) {
				destroy(classID);
				classID = -1;
				isReleased = true;
			}
		}
	}
	
	/**
	 * 检查是否已释放
	 */
	public boolean isReleased() {
		return isReleased;
	}
	
	/**
	 * 获取类ID，已释放时为-1
	 */
	public int getClassID() {
		return classID;
	}
	
	// ============ JNI 本地方法 ============
	
	private native void create(int classID, int sampleRate, boolean debug);
	
	private native boolean initialize(int classID, boolean noiseSuppression, boolean echoCancellation,
			boolean echoCancellationMobile, boolean automaticGainControl, boolean automaticGainControl2,
			boolean caHighPass, float fixed_gain_factor);
	
	private native void setStreamDelayMS(int classID, int delay);
	
	private native void setStreamAnalogLevel(int classID, int level);
	
	private native boolean processStream(int classID, short[] inputData, int nOffset, int nLength,
			short[] outputData, int outOffset);
	
	private native boolean processStreamData(int classID, short[] inputData, int nOffset, int nLength);
	
	private native boolean analyzeReverseStream(int classID, short[] inputData, int nOffset, int nLength);
	
	private native boolean processReverseStream(int classID, short[] inputData, int nOffset, int nLength,
			short[] outData, int outOffset);
	
	private native boolean processReverseStreamData(int classID, short[] inputData, int nOffset, int nLength);
	
	private native void destroy(int classID);
	
}
