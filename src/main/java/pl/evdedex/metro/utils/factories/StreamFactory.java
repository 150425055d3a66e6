package pl.evdedex.metro.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
    @Inject
    public StreamFactory() { }


    /**
     * Opens a buffered input stream for the given file. The caller is responsible for closing it.
     */
    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // A missing, unreadable or directory path throws FileNotFoundException before any stream
        // exists, so nothing needs closing then.
        return new BufferedInputStream(new FileInputStream(file));
    }
}
