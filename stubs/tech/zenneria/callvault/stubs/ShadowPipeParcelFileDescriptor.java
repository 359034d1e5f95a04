/*
 * Stand-in for the phone's kernel pipes behind ParcelFileDescriptor.createPipe(). Robolectric's own
 * shadow backs a "pipe" with a plain file, so a reader at the end of what was written sees EOF at
 * once instead of waiting. This shadow makes a real pipe (a named FIFO from mkfifo, opened on both
 * sides, then unlinked): reads block until data or the writer's close, and writing after the
 * reader's close fails, as on the device. Every other ParcelFileDescriptor call is Robolectric's.
 *
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
 */
package tech.zenneria.callvault.stubs;

import android.os.ParcelFileDescriptor;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor realPipe;
  private Closeable pipeEnd;
  private FileDescriptor pipeFd;

  @Implementation
  protected static ParcelFileDescriptor[] createPipe() throws IOException {
    File dir = Files.createTempDirectory("cv-pipe").toFile();
    File fifo = new File(dir, "pipe");
    try {
      Process mkfifo = new ProcessBuilder("mkfifo", fifo.getPath()).redirectErrorStream(true).start();
      if (mkfifo.waitFor() != 0) throw new IOException("mkfifo failed for " + fifo);
      // Opening one side of a FIFO waits for the other, so the write side opens on its own thread.
      AtomicReference<Object> writer = new AtomicReference<>();
      Thread opener = new Thread(() -> {
        try {
          writer.set(new FileOutputStream(fifo));
        } catch (IOException e) {
          writer.set(e);
        }
      }, "cv-pipe-open");
      opener.start();
      FileInputStream in = new FileInputStream(fifo);
      opener.join();
      if (writer.get() instanceof IOException) throw (IOException) writer.get();
      FileOutputStream out = (FileOutputStream) writer.get();
      return new ParcelFileDescriptor[] {wrap(in, in.getFD()), wrap(out, out.getFD())};
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      fifo.delete();
      dir.delete();
    }
  }

  private static ParcelFileDescriptor wrap(Closeable end, FileDescriptor fd) throws IOException {
    try {
      ParcelFileDescriptor pfd =
          ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class).newInstance(fd);
      ShadowPipeParcelFileDescriptor shadow = Shadow.extract(pfd);
      shadow.pipeEnd = end;
      shadow.pipeFd = fd;
      return pfd;
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
  }

  @Implementation
  @Override
  protected FileDescriptor getFileDescriptor() {
    return pipeFd != null ? pipeFd : super.getFileDescriptor();
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    if (pipeEnd == null) {
      super.close();
      return;
    }
    pipeEnd.close();
    Object guard = ReflectionHelpers.getField(realPipe, "mGuard");
    ReflectionHelpers.callInstanceMethod(guard, "close");
  }
}
