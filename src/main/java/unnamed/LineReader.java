package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * line 단위로 읽는 reader
 * InputStream을 매번 읽지 않고 Buffer에 캐싱하여 읽는다.
 */
public class LineReader implements Closeable {
    /**
     * 버퍼링을 위한 임시 저장 영역
     */
    public byte[] buffer;

    /**
     * 읽기 위한 스트림
     */
    public final InputStream input;

    /**
     * byte를 String 객체로 Decode할 때 사용할 동일 문자셋
     */
    public final Charset charset;

    /**
     * 버퍼의 현재 읽기 인덱스
     */
    public int pos;

    /**
     * 버퍼의 현재 쓰기 인덱스
     */
    public int end;

    /**
     * @param input 입력 스트림
     * @param charset 인코딩 타입
     */
    public LineReader(InputStream input, Charset charset) {
        // Default buffer size is 8192 bytes.
        this(input, 8192, charset);
    }

    public LineReader(InputStream input, int capacity, Charset charset) {
        if (input == null || charset == null) {
            // throw null raises a NullPointerException.
            throw null;
        }

        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // 지원하는 문자셋만 허용
        if (!(charset.equals(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.input = input;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /*
     * I/O
     * ---------------------------------------------------------------------
     */

    /**
     * inputstream 종료
     */
    @Override
    public void close() throws IOException {
        // InputStream 기준으로 동기화
        synchronized (input) {
            // A null buffer marks the reader closed. A second close then does nothing, and
            // readLine throws IOException.
            if (buffer != null) {
                buffer = null;
                input.close();
            }
        }
    }

    /**
     * 한 줄을 읽는다.
     * @return LF or CRLF문자열의 앞부분
     * @throws IOException
     */
    public String readLine() throws IOException {
        synchronized (input) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // 이전 버퍼가 소진된 경우에만 새로 Fill
            if (pos >= end) {
                fillBuffer();
            }

            // LF or CRLF 찾기
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == 10 /* LF */) {
                    // A CR just before the LF is dropped, so "ab\r\n" yields "ab". A CR at pos
                    // itself is not checked here.
                    int lineEnd = (i != pos && buffer[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // 남은 바이트에 여유분을 더한 크기로 출력 버퍼 생성
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Drops a CR left at the end of the gathered bytes. This happens when CR ended
                    // one fill and LF began the next.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };

            while (true) {
                out.write(buffer, pos, end - pos);

                // 버퍼 다 읽었음 표시
                end = -1;
                // Throws EOFException if the stream ends before an LF. The bytes already gathered
                // in out are then not returned.
                fillBuffer();

                // LF or CRLF 찾기
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == 10 /* LF */) {
                        // Skips an empty write when the LF is the first byte of the new fill.
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * 버퍼를 채운다.
     * @throws IOException
     */
    public final void fillBuffer() throws IOException {
        // May return fewer than buffer.length bytes. end marks how many are valid.
        int result = input.read(buffer, 0, buffer.length);
        if (result == -1) {
            // End of stream is signalled by EOFException, so callers stop reading by catching it.
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }
}
