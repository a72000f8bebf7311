package app.map;

/**
 * 作用：
 *   将多条 Log 聚合为逗号分隔的 JSON 片段
 *   每次调用 onInput 时把 Log 字串添加到缓冲区
 *   调用 transform 时输出聚合结果并清空缓冲区
 * 输入：
 *   多条 Log 字串
 * 输出：
 *   {"log":"..."},{"log":"..."}
 */
public final class LogBuffer extends ByteCollector {
    public StringBuilder buffer = new StringBuilder();
    public boolean firstEntry = true;

    public LogBuffer(final ByteCollector next) {
        super(next);
    }

    /**
     * This ignores input, returns the aggregate and resets, so the next entry starts without a
     * leading comma.
     */
    @Override
    public final byte[] transform(final byte[] input) {
        byte[] bytes = ByteStrings.toBytes(this.buffer.toString());
        this.data = bytes;
        this.firstEntry = true;
        this.buffer.delete(0, this.buffer.length());
        return bytes;
    }
    @Override
    public final void onInput(final byte[] input) {
        String log = ByteStrings.fromBytes(input);
        // A comma goes before every entry except the first since the last transform. For example,
        // "a" then "b" gives {"log":"a"},{"log":"b"}.
        if(this.firstEntry) {
            this.firstEntry = false;
        }else {
            this.buffer.append(",");
        }
        this.buffer.append("{\"log\":\"");
        // Quotes, backslashes and control characters are escaped so the fragment stays valid JSON.
        for (char c : log.toCharArray()) {
            if (c == '"' || c == '\\') {
                this.buffer.append('\\').append(c);
            } else if (c < ' ') {
                this.buffer.append(String.format("\\u%04x", (int) c));
            } else {
                this.buffer.append(c);
            }
        }
        this.buffer.append("\"}");
    }
}
