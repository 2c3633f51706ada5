/*
 * Holds the settings shared by every editor strategy, namely the input and output paths, the
 * texture filter and the option strings, each as a plain field with a getter and a setter; the
 * editor logs the paths and hands the whole object to its native start.
 */
package com.melsatra.arveditor.strategy;

import com.melsatra.arveditor.filter.TextureFilter;

/**
 * What an {@link com.melsatra.arveditor.INSEditor} does with its input; made by
 * INSEditor.createStrategy.
 */
public abstract class Strategy {

    public enum Type {
        Export,
    }

    private String mInput;
    private String mOutput;
    private TextureFilter mTextureFilter;
    /**
     * Starts as an empty array, so getOptions gives no options rather than null until setOptions
     * is called.
     */
    private String[] mOptions = new String[0];

    public String getInput() {
        return mInput;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public String getOutput() {
        return mOutput;
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    public TextureFilter getTextureFilter() {
        return mTextureFilter;
    }

    public void setTextureFilter(TextureFilter textureFilter) {
        mTextureFilter = textureFilter;
    }

    public String[] getOptions() {
        return mOptions;
    }

    /**
     * @param options "ARVEditor:Key=Value" strings
     */
    public void setOptions(String[] options) {
        // The array is kept as given, not copied, so the caller's later changes to it show through
        // getOptions.
        mOptions = options;
    }
}
