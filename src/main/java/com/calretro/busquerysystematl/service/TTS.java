package com.calretro.busquerysystematl.service;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.calretro.busquerysystematl.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class TTS {
	public String mPrompt;
	public TextToSpeech ttsChinese;
	public String ttsText = "";
	public String ttsVoiceFile = "";
	public Set<Locale> availableLanguage = null;
	/**
	 * -1 until the engine initialises. speak and speakToFile treat 1 as English and 0 as Chinese,
	 * and skip setLanguage when the value already matches.
	 */
	public int currentTTSLanguage = -1;
	public boolean notSupported = false;
	public String mCityCode;

	public TTS(Activity context, String prompt, String cityCode) {
		mPrompt = prompt;
		mCityCode = cityCode;
		try {
			ttsChinese = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status != TextToSpeech.ERROR) {
						int result = ttsChinese
								.isLanguageAvailable(Locale.CHINESE);
						int result2 = ttsChinese
								.isLanguageAvailable(Locale.ENGLISH);

						// Both locales must be available. Otherwise notSupported is set, no
						// language is chosen and the prompt is not spoken.
						if (result == TextToSpeech.LANG_NOT_SUPPORTED
								|| result2 == TextToSpeech.LANG_NOT_SUPPORTED) {
							notSupported = true;
						} else {
							if(mCityCode != null && (mCityCode.equals("nyc") || mCityCode.equals("lon") || mCityCode.equals("cta") ))
								ttsChinese.setLanguage(Locale.ENGLISH);
							else
								ttsChinese.setLanguage(Locale.CHINESE);
							currentTTSLanguage = 0;
							if (mPrompt != null) {
								ttsChinese.speak(mPrompt,
										TextToSpeech.QUEUE_FLUSH, null);
							}
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public TTS(Context context, String prompt, String language) {
		mPrompt = prompt;
		try {
			ttsChinese = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status != TextToSpeech.ERROR) {
						int result = ttsChinese
								.isLanguageAvailable(Locale.CHINESE);
						int result2 = ttsChinese
								.isLanguageAvailable(Locale.ENGLISH);

						if (result == TextToSpeech.LANG_NOT_SUPPORTED
								|| result2 == TextToSpeech.LANG_NOT_SUPPORTED) {
							notSupported = true;
						} else {
							if (language.toLowerCase().contains("en"))
								ttsChinese.setLanguage(Locale.ENGLISH);
							else
								ttsChinese.setLanguage(Locale.CHINESE);
							currentTTSLanguage = 0;
							if (mPrompt != null) {
								ttsChinese.speak(mPrompt,
										TextToSpeech.QUEUE_FLUSH, null);
							}
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public void shutDown() {
		ttsChinese.stop();
		ttsChinese.shutdown();
	}

	/**
	 * Speaks everything queued by addText plus text, then clears the buffer even if speaking
	 * throws.
	 */
	public void speak(String text) {
		try {
			if (text != null)
				ttsText += text;
			// Byte length equals char length only when every char encodes to one byte in the
			// default charset (UTF-8 on Android). "Bus 12" gives 6 bytes for 6 chars and selects
			// English; any CJK char adds extra bytes and selects Chinese.
			if (ttsText.getBytes().length == ttsText.length()) {
				if (currentTTSLanguage != 1) {
					ttsChinese.setLanguage(Locale.ENGLISH);
					currentTTSLanguage = 1;
				}
			} else {
				if (currentTTSLanguage != 0) {
					ttsChinese.setLanguage(Locale.CHINESE);
					currentTTSLanguage = 0;
				}
			}
		} catch (Exception e) {
		}
		try {
			if(!Config.bTTSSpeakInThread) {
				ttsChinese.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null);
			}
			else {
				// Speak on a worker thread and wait until speaking has finished.
				Thread t1 = new Thread(new Runnable() {

					@Override
					public void run() {
						ttsChinese.speak(ttsText,
								TextToSpeech.QUEUE_FLUSH, null);
						// The do-while sleeps at least once before polling isSpeaking. With join
						// below, speak returns only after speech ends when
						// Config.bTTSSpeakInThread is set.
						do {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (ttsChinese.isSpeaking());
					}
				});
				t1.start();
				try {
					t1.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
		ttsText = "";
	}

	public void addText(String text) {
		ttsText += text;
	}

	public void speakToFile(String text, String filename) {
		ttsText = text;
		ttsVoiceFile = filename;

		if (ttsText.getBytes().length == ttsText.length()) {
			if (currentTTSLanguage != 1) {
				ttsChinese.setLanguage(Locale.ENGLISH);
				currentTTSLanguage = 1;
			}
		} else {
			if (currentTTSLanguage != 0) {
				ttsChinese.setLanguage(Locale.CHINESE);
				currentTTSLanguage = 0;
			}
		}
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				ttsChinese.synthesizeToFile(ttsText, param, ttsVoiceFile);
				// The join below blocks the caller until this polling loop ends.
				while (ttsChinese.isSpeaking()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ttsText = "";

	}

	public boolean isAvailableLanguage(Locale lang) {
		// Null when creating the TextToSpeech in the constructor threw.
		if (ttsChinese == null) {
			System.out.println("NoLanguage: " + lang);
			return false;
		}
		int result = ttsChinese.isLanguageAvailable(lang);
		if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
			return false;
		}
		return true;
	}

	public void setSpeed(float rate) {
		ttsChinese.setSpeechRate(rate);
	}

}
