package com.elvalio.webrtc.apm;

/**
 * WebRTC AGC (Automatic Gain Control) 独立模块
 * 简化的AGC封装，只提供自动增益控制功能，不管理AudioEffect
 * 
 * 使用示例:
 * <pre>
 * WebRTCAgc agc = new WebRTCAgc(8000, false);
 * agc.initialize();
 * 
 * // 处理音频数据
 * short[] input = new short[160];
 * short[] output = new short[160];
 * boolean success = agc.processStream(input, 0, input.length, output, 0);
 * 
 * // 释放资源
 * agc.release();
 * </pre>
 */
public class WebRTCAgc {
	/**
	 * Each instance owns its own APM, which is created here with only AGC2 enabled, so it never
	 * shares native state with another wrapper.
	 */
	private final WebRTCApm apm;
	private final int sampleRate;
	private final boolean debug;
	private boolean isInitialized = false;
	
	/**
	 * 构造函数
	 * @param sampleRate 采样率（Hz）
	 * @param debug 是否启用调试
	 */
	public WebRTCAgc(int sampleRate, boolean debug) {
		this.sampleRate = sampleRate;
		this.debug = debug;
		this.apm = new WebRTCApm(sampleRate, debug);
	}
	
	/**
	 * 初始化AGC模块
	 * @return 初始化是否成功
	 */
	public boolean initialize() {
		return initialize(1.0f);
	}
	
	/**
	 * 初始化AGC模块（自定义固定增益因子）
	 * @param fixed_gain_factor 固定增益因子
	 * @return 初始化是否成功
	 */
	public boolean initialize(float fixed_gain_factor) {
		// 只启用AGC2，禁用其他功能
		boolean result = apm.initialize(
			false, // noiseSuppression
			false, // echoCancellation
			false, // echoCancellationMobile (AECM)
			false, // automaticGainControl (AGC1)
			true,  // automaticGainControl2 (AGC2)
			false, // caHighPass
			fixed_gain_factor
		);
		
		// The flag is set only on success. Until then both processStream overloads return false
		// without calling into native code.
		if (result) {
			isInitialized = true;
		}
		return result;
	}
	
	/**
	 * 处理音频流（标准接口）
	 * @param inputData 输入数据
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @param outputData 输出数据
	 * @param outOffset 输出偏移
	 * @return 是否处理成功
	 */
	public boolean processStream(short[] inputData, int nOffset, int nLength, short[] outputData, int outOffset) {
		if (!isInitialized) {
			return false;
		}
		return apm.processStream(inputData, nOffset, nLength, outputData, outOffset);
	}
	
	/**
	 * 原地处理音频流（避免新建short数组）
	 * @param inputData 输入输出数据（原地修改）
	 * @param nOffset 偏移
	 * @param nLength 长度
	 * @return 是否处理成功
	 */
	public boolean processStream(short[] inputData, int nOffset, int nLength) {
		if (!isInitialized) {
			return false;
		}
		return apm.processStream(inputData, nOffset, nLength);
	}
	
	/**
	 * 释放资源
	 */
	public void release() {
		// Calling this again is harmless because WebRTCApm.release does nothing once released.
		// This matters since finalize may also call it.
		if (apm != null) {
			apm.release();
			isInitialized = false;
		}
	}
	
	/**
	 * 检查是否已释放
	 */
	public boolean isReleased() {
		return apm == null || apm.isReleased();
	}
	
	/**
	 * 检查是否已初始化
	 */
	public boolean isInitialized() {
		// This reads false after release even if initialize once succeeded.
		return isInitialized && !isReleased();
	}
	
	/**
	 * 获取采样率
	 */
	public int getSampleRate() {
		return sampleRate;
	}
	
	/**
	 * 获取类ID，已释放时为-1
	 */
	public int getClassID() {
		return apm != null ? apm.getClassID() : -1;
	}
	
	/**
	 * 获取调试模式状态
	 */
	public boolean isDebug() {
		return debug;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}
}
