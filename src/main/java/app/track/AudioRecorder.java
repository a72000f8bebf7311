package app.track;

import android.media.MediaRecorder;

import java.io.IOException;

public class AudioRecorder {
  // 录音类
  public MediaRecorder recorder = null;
  // 录音文件路径+文件名。
  public String outputPath = null;
  // 状态：0 初始状态
  //      1 录音中
  public int state = 0;

  /**
   * Already recording returns true. A leftover recorder is stopped first, and a failed stop aborts
   * with false.
   */
  public boolean start(String pathName) {
    if (1 == state) { // 正在录音，就不再继续了。
      return true;
    } else if (null != recorder) { // 有可能模式从不录音到录音，有可能已经开始了，只是没有开始录音。
      if (!stop()) {
        return false;
      }
    }
    this.outputPath = pathName;

    // MediaRecorder requires this order: source, then format, then file and encoder, then prepare,
    // then start. Any other order throws IllegalStateException.
    try {
      this.recorder = new MediaRecorder();

      // 设置录音数据来源为音频频道
      this.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

      // 设置输出格式MPEG_4
      this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

      this.recorder.setAudioChannels(2); // 设置为双声道
      this.recorder.setAudioSamplingRate(44100); // 设置采样率为44100
      this.recorder.setOutputFile(this.outputPath);

      // 设置AAC编码器编码
      this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

      this.recorder.prepare();
      this.recorder.start();
    } catch (RuntimeException e) {
      this.recorder.release();
      this.recorder = null;
      throw new RuntimeException(e);
    } catch (IOException e) {
      this.recorder.release();
      this.recorder = null;
      return false;
    }

    state = 1;
    return true;
  }

  /**
   * Returns false when there is nothing to stop or stop throws (nothing recorded yet); a failed
   * stop still releases the recorder and the microphone.
   */
  public boolean stop() {
    if (null == recorder) {
      return false;
    }
    try {
      this.recorder.stop();
      this.recorder.release();
      this.recorder = null;
    } catch (Exception e) {
      this.recorder.release();
      this.recorder = null;
      state = 0;
      return false;
    }
    state = 0;
    return true;
  }
}
