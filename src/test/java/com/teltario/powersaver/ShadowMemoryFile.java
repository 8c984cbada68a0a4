/*
 * Gives Robolectric a real size for shared-memory files by reading the size of the file channel
 * behind the descriptor.
 */
package com.teltario.powersaver;

import android.os.MemoryFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/** The host's size of a shared-memory file, which Robolectric leaves at 0: the file's size. */
@Implements(MemoryFile.class)
public class ShadowMemoryFile {
    /**
     * Runs in place of the native call; the size returned is whatever the host file holds.
     */
    @Implementation
    protected static int native_get_size(FileDescriptor fd) throws IOException {
        // Not closed: closing the stream would close the caller's descriptor.
        return (int) new FileInputStream(fd).getChannel().size();
    }
}
