/*
 * Turns event-stream text into tokens bit by bit: append adds text to a buffer, and process cuts
 * complete lines off its front with scanLine and turns each into tokens. A line without its
 * terminator stays buffered until a later append completes it. Field values collect in the pending
 * data, event type and id buffers, which outlive each process call and are flushed into tokens by
 * the next blank line. A byte order mark is dropped only on the first process call that sees text.
 */
package com.raltania.eventsource.internal;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class SSEParser {

    /**
     * Received text not yet consumed as whole lines.
     */
    private String mBuffer;
    /**
     * Each data value with a newline after it; the last newline is cut at dispatch.
     */
    private String mDataBuffer;
    private String mEventTypeBuffer;
    private String mLastEventIDBuffer;
    /**
     * Cleared on the first process call with text, even when no mark was found.
     */
    private boolean mIsStartOfStream;

    public SSEParser() {
        mBuffer = "";
        mDataBuffer = "";
        mEventTypeBuffer = "";
        mLastEventIDBuffer = "";
        mIsStartOfStream = true;
    }

    public void append(String data) {
        synchronized (mBuffer) {
            mBuffer += data;
        }
    }

    public List<Token> process() {
        if (mBuffer.length() < 1) {
            return Lists.newArrayList();
        }

        if (mIsStartOfStream) {
            // Skip a leading byte order mark, only at the start of the stream.
            int numBytesToTake = Math.max(0, scanByteOrderMark(mBuffer));
            mBuffer = mBuffer.substring(numBytesToTake, mBuffer.length());
            mIsStartOfStream = false;
        }

        List<Token> tokens = Lists.newArrayList();

        boolean hasProcessedAllTokens = false;
        while (!hasProcessedAllTokens) {
            // null means no terminator was found; the rest waits for more text.
            final Line line = scanLine(mBuffer);
            if (line == null) {
                hasProcessedAllTokens = true;
            } else {
                int numBytes = line.getLength();
                // Length includes the terminator, so the next scan starts at the following line.
                mBuffer = mBuffer.substring(numBytes, mBuffer.length());

                switch (line.getType()) {
                    case BLANK:
                        tokens.addAll(processBlankLine());
                        break;
                    case FIELD:
                        tokens.addAll(processField(line.getName(), line.getValue()));
                        break;
                    case IGNORED:
                        // A comment line is ignored unless it's a keep alive.
                        if (line.getValue().contains("keep-alive")) {
                            tokens.add(Token.newKeepAliveToken());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return tokens;
    }

    private List<Token> processField(String name, String value) {
        final List<Token> tokens = Lists.newArrayList();
        // Names other than these four are dropped; 'event' and 'id' overwrite, while 'data'
        // accumulates.
        switch (name) {
            case "event":
                mEventTypeBuffer = value;
                break;
            case "data":
                // Example: 'data: a' then 'data: b' leave 'a\nb\n'.
                mDataBuffer += value + "\n";
                break;
            case "id":
                mLastEventIDBuffer = value;
                break;
            case "retry":
                tokens.addAll(processReconnectionTime(value));
                break;
            default:
                break;
        }
        return tokens;
    }

    private List<Token> processBlankLine() {
        final List<Token> tokens = Lists.newArrayList();

        // The id is reported before the event and then cleared, so it is sent once per dispatch.
        if (!mLastEventIDBuffer.isEmpty()) {
            tokens.add(Token.newLastEventIDToken(mLastEventIDBuffer));
            mLastEventIDBuffer = "";
        }

        // Without data, nothing is dispatched and the event type is discarded too.
        if (mDataBuffer.isEmpty()) {
            mDataBuffer = "";
            mEventTypeBuffer = "";
            return tokens;
        }

        final int lastIdx = mDataBuffer.length() - 1;
        // Continuing the example, 'a\nb\n' becomes 'a\nb'.
        if (mDataBuffer.charAt(lastIdx) == Characters.LINE_FEED) {
            mDataBuffer = mDataBuffer.substring(0, mDataBuffer.length() - 1);
        }
        final String data = mDataBuffer;
        final String eventType = !mEventTypeBuffer.isEmpty() ? mEventTypeBuffer : null;

        mDataBuffer = "";
        mEventTypeBuffer = "";

        tokens.add(Token.newEventToken(Optional.fromNullable(eventType), data));
        return tokens;
    }

    /**
     * The retry value is read as milliseconds: "3" gives 3 ms. Input that isn't a number is logged
     * and yields no token.
     */
    private List<Token> processReconnectionTime(String value) {
        // An empty value yields no token and logs nothing.
        if (value.isEmpty()) {
            return Lists.newArrayList();
        }

        try {
            final int reconnectionTimeMillis = Integer.parseInt(value);
            return Lists.newArrayList(Token.newReconnectionTimeToken(reconnectionTimeMillis));
        } catch (NumberFormatException e) {
            Timber.e(e, "SSEParser: Failed to parse reconnection time: '" + value + "'");
            return Lists.newArrayList();
        }
    }

    /**
     * buffer must not be empty. Returns the number of characters the mark takes, or -1.
     */
    public int scanByteOrderMark(String buffer) {
        if (buffer.charAt(0) == Characters.BYTE_ORDER_MARK) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns the first line of buffer, or null if it holds no terminator yet; the name, separator
     * and value states are tracked in the same pass that looks for the terminator.
     */
    public Line scanLine(String buffer) {
        int lineLength = -1;
        int terminatorLength = 0;

        int separatorStart = -1;
        int valueStart = -1;

        LineComponents fsmState = LineComponents.NAME;
        int idx = 0;
        while (idx < buffer.length()) {
            final char currentChar = buffer.charAt(idx);
            final boolean isMoreToRead = idx + 1 < buffer.length();

            char nextChar = '\0';
            String lineEndPotentialCR = String.valueOf(currentChar);

            if (isMoreToRead) {
                nextChar = buffer.charAt(idx + 1);
                // The two-character window lets '\r\n' count as one terminator.
                lineEndPotentialCR = String.valueOf(currentChar) + String.valueOf(nextChar);
            }

            // Evaluate FSM.
            // NAME      [ ':'            ] -> Transition to SEPARATOR.
            // SEPARATOR [ Separator Char ] -> Stay in current state if the char is a separator.
            // SEPARATOR [ Non-Sep   Char ] -> Transition to VALUE if the char is not a separator.
            //

            switch (fsmState) {
                // The first colon ends the name; later colons stay in the value.
                case NAME:
                    if (currentChar == ':') {
                        fsmState = LineComponents.SEPARATOR;
                        separatorStart = idx;
                    }
                    break;
                case SEPARATOR:
                    // Both ':' and ' ' are skipped here, so 'a:: b' gives the value 'b'.
                    if (Characters.FIELD_SEPARATORS.contains(currentChar)) {
                        // Stay in current state
                    } else {
                        // Transition to the next state if the char is not a separator
                        fsmState = LineComponents.VALUE;
                        valueStart = idx;
                    }
                    break;
                default:
                    break;
            }

            String nextChars = String.valueOf(currentChar);
            if (Characters.LINE_ENDINGS.contains(lineEndPotentialCR)) {
                nextChars = lineEndPotentialCR;
            }

            if (Characters.LINE_ENDINGS.contains(nextChars)) {
                // Worked case: 'data: hi\n' stops at index 8 with separatorStart 4 and valueStart
                // 6, giving name 'data', value 'hi' and length 9.
                lineLength = idx;
                terminatorLength = nextChars.length();

                break;
            } else {
                idx += 1;
            }
        }

        if (lineLength == -1) {
            return null;
        }

        final int totalLength = lineLength + terminatorLength;

        if (lineLength == 0) {
            return Line.newBlankLine(totalLength);
        } else if (separatorStart == 0) {
            // A.K.A., indexOf(':') == 0
            final String ignoredText = buffer.substring(0, lineLength);
            return Line.newIgnoredLine(totalLength, ignoredText);
        } else if (separatorStart != -1) {
            final String colonIndexOf = buffer.substring(0, separatorStart);
            final String substringText = buffer.substring(valueStart, lineLength);
            // Strips leading whitespace of any kind left after the separator.
            String fieldValue = substringText.replaceFirst("\\s*", "");

            if (fieldValue == null) {
                fieldValue = "";
            }
            return Line.newFieldLine(colonIndexOf, fieldValue, totalLength);
        } else {
            // A.K.A., name.length > 0 && line.indexOf(':') == -1
            final String fieldName = buffer.substring(0, lineLength);
            // A bare name such as 'data' is a field with an empty value.
            return Line.newFieldLine(fieldName, "", totalLength);
        }
    }

    private static final class Characters {
        private static final char BYTE_ORDER_MARK = '\uFEFF';
        private static final char LINE_FEED = '\n';
        private static final Set<Character> FIELD_SEPARATORS = Sets.newHashSet(':', ' ');
        private static final Set<String> LINE_ENDINGS = Sets.newHashSet("\r\n", "\n", "\r");
    }
}
