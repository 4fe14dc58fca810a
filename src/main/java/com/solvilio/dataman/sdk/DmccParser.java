package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte-at-a-time state machine for DMCC frames. A command header looks like "||1:12;1>" and a
 * response header looks like "||::7[0]". The payload follows the header and ends at CR LF. Any
 * binary data is fed in afterwards, once the caller has set its size.
 */
class DmccParser {
    // The message currently being parsed (or the latest parsed one)
    private DmccMessage mLastDmccMessage = new DmccMessage();

    // Current state
    private DmccParserState mState;

    // Specified format of the incoming text payload
    private Charset mCharset = Charset.forName("US-ASCII");

    // The type of the checksum for the currently parsed message.
    // The value is set when parsing the Header, used when parsing the Payload footer
    private DmccMessageChecksumType mChecksumType;

    // The checksum byte taken off the end of the received payload
    private byte mChecksumByteInCommand;

    // Used to accumulate digits of numbers that are parsed from the stream of characters
    private StringBuilder mHdrNum = new StringBuilder();

    // Used to maintain the state of backslash escaping within the payload
    private Boolean mInPayloadEscape;

    // The contents of the Payload is accumulated into this list so it
    // can be converted to a byte array and later to a string
    private List<Byte> mPayload = new ArrayList<>();

    // When in binary data expectation mode, the number of bytes are counted down
    private int mBinaryDataLeft;

    // Total binary data size to parse and accumulate
    private int mTotalBinaryDataSize;

    // Optional logger for diagnostics
    private Logger mLogger;

    DmccParser(Logger logger) {
        // reset() must run first. It sets mState to EMPTY, which would otherwise be null and
        // cannot be switched on in parseByte, and it creates the first message.
        reset();
        mLogger = logger;
    }

    DmccMessage getLastDmccMessage() {
        return mLastDmccMessage;
    }

    DmccParserState getState() {
        return mState;
    }

    Charset getCharset() {
        return mCharset;
    }

    /**
     * Affects how each following header byte is read and how the payload is converted at the next
     * footer. reset() keeps it.
     */
    void setCharset(Charset charset) {
        mCharset = charset;
    }

    int getTotalBinaryDataSize() {
        return mTotalBinaryDataSize;
    }

    /**
     * Cleared by reset(), so it holds only until the next message starts.
     */
    void setTotalBinaryDataSize(int size) {
        mTotalBinaryDataSize = size;
    }

    /**
     * Starts a new message. mCharset and mLogger are kept. The message object is replaced and
     * mTotalBinaryDataSize goes back to 0, so values from the previous message must be read before
     * input for the next one arrives.
     */
    void reset() {
        mChecksumType = DmccMessageChecksumType.NoChecksum;
        mLastDmccMessage = new DmccMessage();
        stateChange(DmccParserState.EMPTY);
        mHdrNum.setLength(0);
        mInPayloadEscape = false;
        mPayload.clear();
        mChecksumByteInCommand = 0;
        mBinaryDataLeft = 0;
        mTotalBinaryDataSize = 0;
    }

    // Returns the new state of the parser
    // If there was a malformed input the state will be ERROR
    DmccParserState parseByte(byte nextByte) {
        // If the machine was at end of message, or in the middle of
        // a malformed message or just started, then start with a new message
        resetStateOnInput();
        // Need to construct a new string here because depending on the charset, the number of bytes to get a
        // valid character can be variable. So encapsulating even single byte is the only accurate thing to do
        char nextChar = new String(new byte[] { nextByte }, mCharset).charAt(0);
        // Selection by the current parser state:
        switch (mState) {
            case EMPTY:
                // Waiting for the first byte
                switch (nextByte) {
                    case '|':
                        stateChange(DmccParserState.HEADER_BAR1);
                        break;
                    default:
                        emitOffProtocolByteError(true, nextByte);
                        break;
                }
                break;

            case HEADER_BAR1:
                switch (nextByte) {
                    case '|':
                        stateChange(DmccParserState.HEADER_BAR2);
                        break;
                    default:
                        emitOffProtocolByteError(false, nextByte);
                        break;
                }
                break;

            case HEADER_BAR2:
                if (Character.isDigit(nextChar)) {
                    mHdrNum.append(nextChar);
                    stateChange(DmccParserState.HEADER_FIRST_NUM);
                    break;
                }

                switch (nextChar) {
                    case ':':
                        stateChange(DmccParserState.HEADER_COLON1);
                        break;
                    case ';':
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                        break;
                    case '>':
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                        break;
                    case '[':
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        break;

                    default:
                        parseError(
                                String.format("invalid character after second bar: 0x%02X", nextByte));
                        break;
                }
                break;

            case HEADER_FIRST_NUM:
                // Number right after the bars is the checksum type
                if (Character.isDigit(nextChar)) {
                    mHdrNum.append(nextChar);
                    break;
                }

                // Only "0" and "1" are accepted. "00" or "2" sets ERROR, and the byte that ended
                // the number is dropped. For example, "||1>" selects the XOR footer.
                if (evalChecksumTypeString(mHdrNum.toString())) {

                    switch (nextChar) {
                        case ':':
                            stateChange(DmccParserState.HEADER_COLON1);
                            break;
                        case ';':
                            stateChange(DmccParserState.HEADER_SEMICOLON);
                            break;
                        case '>':
                            mLastDmccMessage.setType(DmccMessageType.Command);
                            stateChange(DmccParserState.HEADER_COMMAND_END);
                            break;
                        case '[':
                            mLastDmccMessage.setType(DmccMessageType.Response);
                            stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                            break;

                        default:
                            parseError(String
                                    .format("invalid character after header number: 0x%02X",
                                            nextByte));
                            break;
                    }
                }
                break;

            case HEADER_COLON1:

                if (Character.isDigit(nextChar)) {
                    // First digit of the command id
                    mHdrNum.setLength(0);
                    mHdrNum.append(nextChar);
                    stateChange(DmccParserState.HEADER_COMMAND_ID);
                    break;
                }

                if (nextChar == ':') {
                    stateChange(DmccParserState.HEADER_COLON2);
                    break;
                }

                if (nextChar == ';') {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                    break;
                }

                if (nextChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                    break;
                }
                if (nextChar == '[') {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    break;
                }

                parseError(
                        String.format("invalid character after header colon: 0x%02X", nextByte));
                break;

            // Integer.parseInt rejects values above 2147483647, so "||:99999999999>" ends in ERROR
            // rather than wrapping around.
            case HEADER_COMMAND_ID:
                if (Character.isDigit(nextChar)) {
                    mHdrNum.append(nextChar);
                    break;
                }

                // The command id ends at the first non-digit character
                if (evalCommandIdString(mHdrNum.toString())) {
                    if (nextChar == ';') {
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                        break;
                    }

                    if (nextChar == '>') {
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                        break;
                    }
                    if (nextChar == '[') {
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        break;
                    }

                    parseError(String
                            .format("invalid character after command id: 0x%02X", nextByte));
                }
                break;

            // Only a single '0' or '1' is allowed, and only '>' may follow it. So "||:6;1>" is
            // complete and "||:6;10>" is an error.
            case HEADER_SEMICOLON:
                // command response mode
                if (nextChar == '1') {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.Send);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                    break;
                }
                if (nextChar == '0') {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.DoNotSend);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                    break;
                }
                parseError(
                        String.format("invalid character after command id: 0x%02X", nextByte));
                break;

            case HEADER_RESP_MODE_FLAG:
                if (nextChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                    break;
                }
                parseError(String
                        .format("invalid character after response mode flag: 0x%02X", nextByte));
                break;

            // This state is entered on '>', so the byte here is already the first payload byte. It
            // may itself be CR, which starts the footer at once: "||>\r\n" gives an empty payload.
            case HEADER_COMMAND_END:
                // Small optimization by combining two cases:
                // HEADER_COMMAND_END followed by PAYLOAD
                // The first byte of the payload is stored here
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(nextByte);
                break;

            // Raw bytes are stored rather than nextChar, so a character that spans several bytes
            // is decoded whole when the footer arrives.
            case PAYLOAD:
            case FOOTER_CR: {
                // Accumulate the payload into mPayload byte list
                // When FOOTER_CR and FOOTER_LF are encountered the data will be
                // converted into the message payload.
                storePayloadByte(nextByte);
                break;
            }
            case HEADER_COLON2:
                // A semicolon, a status bracket, a command end or the first digit of the response id
                if (Character.isDigit(nextChar)) {
                    mHdrNum.setLength(0);
                    mHdrNum.append(nextChar);
                    stateChange(DmccParserState.HEADER_RESPONSE_ID);
                    break;
                }
                if (nextChar == ';') {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                    break;
                }
                if (nextChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                    break;
                }
                if (nextChar == '[') {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    break;
                }

                parseError(
                        String.format("invalid character after header colon: 0x%02X", nextByte));
                break;

            case HEADER_RESPONSE_ID:
                if (Character.isDigit(nextChar)) {
                    mHdrNum.append(nextChar);
                    break;
                }
                if (evalResponseIdString(mHdrNum.toString())) {
                    if (nextChar == ';') {
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                        break;
                    }

                    if (nextChar == '>') {
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                        break;
                    }
                    if (nextChar == '[') {
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        break;
                    }

                    parseError(String
                            .format("invalid character after response id: 0x%02X", nextByte));
                }
                break;

            // The status code needs at least one digit, so "[]" is an error.
            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(nextChar)) {
                    mHdrNum.setLength(0);
                    mHdrNum.append(nextChar);
                    stateChange(DmccParserState.STATUS_CODE);
                    break;
                }
                parseError(String
                        .format("invalid character after opening bracket: 0x%02X", nextByte));
                break;

            case STATUS_CODE:
                if (Character.isDigit(nextChar)) {
                    mHdrNum.append(nextChar);
                    break;
                }
                if (evalStatusCodeString(mHdrNum.toString())) {
                    if (nextChar == ']') {
                        stateChange(DmccParserState.STATUS_CLOSE_BRACKET);
                        break;
                    }

                    parseError(String
                            .format("invalid character in status code: 0x%02X", nextByte));
                }
                break;

            case STATUS_CLOSE_BRACKET:
                // Small optimization by combining two cases:
                // STATUS_CLOSE_BRACKET followed by PAYLOAD
                // The first byte of the payload is stored here
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(nextByte);
                break;

            case AT_MESSAGE_END:
            // Bytes after a complete footer are ignored until the caller sets the binary data
            // size.
            case FOOTER_LF:
                // All extra bytes are disregarded
                break;
            case BINARY_DATA:
                storeBinaryDataByte(nextByte);
                break;

            // Reached for enum values that have no case here, such as AT_HEADER_END.
            default:
                // Not a state in which bytes are parsed
                parseError(String.format("invalid parser state: %s", mState.toString()));
                break;
        }
        return mState;
    }

    // Returns the next state of the parser after processing bytes
    DmccParserState parseBytes(byte[] input) {
        // If the machine was at end of message, or in the middle of
        // a malformed message or just started, then start with a new message
        resetStateOnInput();
        // Bytes after the stopping point are not consumed. The returned state tells the caller
        // where parsing paused.
        for (byte nextByte : input) {
            parseByte(nextByte);
            // Stop on error or once the header has been fully parsed
            if ((mState == DmccParserState.ERROR) || (mState == DmccParserState.AT_HEADER_END)) {
                break;
            }
        }
        return mState;
    }

    void stateChange(DmccParserState newState) {
        mState = newState;
    }

    /**
     * Called after the payload footer. A size of 0 or less completes the message at once. A
     * positive size creates a buffer of that capacity and switches to BINARY_DATA, where each byte
     * counts mBinaryDataLeft down.
     */
    void setExpectedBinaryDataSize(int binaryDataSize) {
        if (binaryDataSize > 0) {
            mBinaryDataLeft = binaryDataSize;
            mLastDmccMessage.setBinaryData(new ByteArrayOutputStream(mBinaryDataLeft));
            stateChange(DmccParserState.BINARY_DATA);
        } else {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Bulk form of storeBinaryDataByte, expecting the BINARY_DATA state set up by
     * setExpectedBinaryDataSize. If more bytes are passed than remain, nothing is written and the
     * state becomes ERROR. For example, with 10 left, a call with 12 bytes fails, while 4 and then
     * 6 fill the buffer and end the message.
     */
    void storeBinaryDataBytes(byte[] data, int startIndex, int bytesToStore) {
        if (mBinaryDataLeft < bytesToStore) {
            stateChange(DmccParserState.ERROR);
        } else {
            mLastDmccMessage.getBinaryData().write(data, startIndex, bytesToStore);
            mBinaryDataLeft -= bytesToStore;
            if (mBinaryDataLeft == 0) {
                stateChange(DmccParserState.AT_MESSAGE_END);
            }
        }
    }

    private Boolean evalChecksumTypeString(String checksumType) {
        if (checksumType.equals("0")) {
            mChecksumType = DmccMessageChecksumType.NoChecksum;
            return true;
        }
        if (checksumType.equals("1")) {
            mChecksumType = DmccMessageChecksumType.XorAtFooter;
            return true;
        }
        parseError(String.format("invalid checksum type: %s", checksumType));
        return false;
    }

    private Boolean evalCommandIdString(String commandId) {
        try {
            mLastDmccMessage.setCommandId(Integer.parseInt(commandId));
            return true;
        } catch (NumberFormatException ex) {
            parseError(String.format("invalid command id: %s", commandId));
            return false;
        }
    }

    private Boolean evalResponseIdString(String responseId) {
        try {
            mLastDmccMessage.setResponseId(Integer.parseInt(responseId));
            return true;
        } catch (NumberFormatException ex) {
            parseError(String.format("invalid response id: %s", responseId));
            return false;
        }
    }

    private Boolean evalStatusCodeString(String statusCode) {
        try {
            mLastDmccMessage.setResponseStatusCode(Integer.parseInt(statusCode));
            return true;
        } catch (NumberFormatException ex) {
            parseError(String.format("invalid status code: %s", statusCode));
            return false;
        }
    }

    private void storePayloadByte(byte data) {
        switch (data) {
            // A CR arriving while already in FOOTER_CR is kept as data. Otherwise it is held back
            // as a possible footer start and not stored. A pending backslash is written out first,
            // because CR cannot be escaped.
            case (byte) 0x0d: // Carriage Return
                if (mState == DmccParserState.FOOTER_CR) {
                    mPayload.add(data);
                } else {
                    if (mInPayloadEscape) {
                        // A pending backslash is kept in the payload
                        mPayload.add((byte) '\\');
                        mInPayloadEscape = false;
                    }

                    stateChange(DmccParserState.FOOTER_CR);
                }
                break;

            case (byte) 0x0a: // Line Feed
                if (mState == DmccParserState.FOOTER_CR) {
                    // End of message after correct footer
                    stateChange(DmccParserState.FOOTER_LF);
                    // With the XOR footer, the byte just before CR LF is the checksum, not
                    // payload. "AB" + c + CR LF leaves the payload as "AB" and c in
                    // mChecksumByteInCommand. An empty payload has no such byte and sets ERROR.
                    if (mChecksumType == DmccMessageChecksumType.XorAtFooter) {
                        // Use last byte as checksum:
                        if (mPayload.size() < 1) {
                            parseError("missing checksum byte");
                        } else {
                            // Remove checksum byte off the end of the stored payload data
                            mChecksumByteInCommand = mPayload.get(mPayload.size() - 1);
                            mPayload.remove(mPayload.size() - 1);
                        }
                    }
                    if (mState != DmccParserState.ERROR) {
                        // Message is complete; convert the payload using the charset
                        mLastDmccMessage.setPayLoad(new String(toByteArray(mPayload), mCharset));
                        mPayload.clear();

                    }

                    break;
                }

                // An LF not preceded by CR is ordinary payload data.
                mPayload.add(data);

                break;

            case (byte) 0x5c: { // Backslash
                // Two backslashes in a row resolve into one backslash
                if (mInPayloadEscape) {
                    mPayload.add((byte) '\\');
                    mInPayloadEscape = false;
                } else {
                    mInPayloadEscape = true;
                }
                break;
            }
            default:
                // "\n", "\r" and "\t" become 0x0A, 0x0D and 0x09. "\"" and "\|" keep only the
                // second byte.
                if (mInPayloadEscape) {
                    int byteValue = data & 0xFF;
                    switch (byteValue) {
                        case 0x22: // double quotes
                            mPayload.add((byte) 0x22);
                            break;
                        case 0x7c: // vertical bar
                            mPayload.add((byte) 0x7c);
                            break;
                        case 0x6e: // new line
                            mPayload.add((byte) 0x0a);
                            break;
                        case 0x72: // return
                            mPayload.add((byte) 0x0d);
                            break;
                        case 0x74: // tab
                            mPayload.add((byte) 0x09);
                            break;

                        default:
                            // Unknown escape sequences are kept as they are,
                            // including the preceding backslash
                            mPayload.add((byte) '\\');
                            mPayload.add(data);
                            log("DMCC parser", String
                                    .format("invalid escaped character: '%d', accepted as '\\%d'",
                                            data, data));
                            break;
                    }
                    // Every escape, known or not, consumes exactly one following byte.
                    mInPayloadEscape = false;
                    break;
                } else {
                    mPayload.add(data);
                }
        } // switch
    } // storePayloadByte

    /**
     * Expects the BINARY_DATA state with at least one byte left. The last byte moves the parser to
     * AT_MESSAGE_END.
     */
    private void storeBinaryDataByte(byte data) {
        mLastDmccMessage.getBinaryData().write(data);
        mBinaryDataLeft--;
        if (mBinaryDataLeft == 0) {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /**
     * EMPTY, AT_MESSAGE_END and ERROR all start a fresh message on the next byte. FOOTER_LF does
     * not: the parser stays there, ignoring bytes, until setExpectedBinaryDataSize moves it on.
     */
    private void resetStateOnInput() {
        if ((mState == DmccParserState.EMPTY) || (mState == DmccParserState.AT_MESSAGE_END)) {
            reset();
        }
        if (mState == DmccParserState.ERROR) {
            reset();
        }
    }

    /**
     * Bytes below 32 are printed numerically. Since Java bytes are signed, bytes 0x80 and above
     * also fall in that branch.
     */
    private void emitOffProtocolByteError(Boolean firstByte, final byte invalidByte) {
        // Convert invalid byte to string for diagnostic purposes
        String byteString = (invalidByte < 32) ?  String.format("<0x%02d>", invalidByte)
                                               : new String(new byte[] { invalidByte }, mCharset);
        parseError(String.format("unexpected byte: %s (%s | is expected)", byteString,
                (firstByte) ? "first" : "second"));
    }

    /**
     * All failures go through here. The message is logged only when a logger is set and enabled,
     * and the next input starts a new message.
     */
    private void parseError(String message) {
        log("DMCC parser", String.format("parse error: %s", message));
        stateChange(DmccParserState.ERROR);
    }

    private void log(String function, String message) {
        if ((mLogger != null) && (mLogger.isEnabled()) )
            mLogger.log(function, message);
    }

    private byte[] toByteArray(List<Byte> list) {
        byte[] array = new byte[list.size()];
        int i = 0;
        for(Byte b : list)
            array[i++] = b;
        return array;
    }

    enum DmccParserState {
        EMPTY, // Initial state
        ERROR, // After malformed input; the parser is reset on the next input

        AT_HEADER_END, // After fully receiving the header
        AT_MESSAGE_END, // After fully receiving the message

        HEADER_BAR1, // First leading bar: |
        HEADER_BAR2, // Second leading bar: ||
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1, // ||:
        HEADER_COMMAND_ID, // ||:6 - digits
        HEADER_SEMICOLON, // ||:6; - status code request mode flag follows
        HEADER_RESP_MODE_FLAG, // ||:6;1 - 0 or 1
        HEADER_COMMAND_END, // ||:6;1> - end of a command header
        PAYLOAD, // Any characters may appear in the body
        CHECKSUM,
        FOOTER_CR, // \r
        FOOTER_LF, // \n

        HEADER_COLON2, // ||::
        HEADER_RESPONSE_ID, // ||::6 - digits
        STATUS_OPEN_BRACKET, // ||::6[
        STATUS_CODE, // ||::6[0 - digits
        STATUS_CLOSE_BRACKET, // ||::6[0]

        BINARY_DATA,

        HEADER_FIRST_NUM, // digits of the checksum type right after the bars
    }
}
