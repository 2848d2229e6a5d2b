package com.talnoro.poc.client.test;

import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.file.FileSystemListener;

import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.cldc.file.FileSystemRegistryImpl;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;

/**
 * Stands in for a phone that asks its user before a MIDlet first reads the file system: the first
 * listing of the JSR-75 roots takes as long as the user needs to answer (a second), then every
 * listing is MicroEmulator's own. Start a MIDlet with it through Phone.start(midlet, overrides,
 * PromptingFileSystem.class.getName()).
 */
public class PromptingFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final FileSystemRegistryDelegate roots = new FileSystemRegistryImpl(
                (String) parameters.get(fsRootConfigProperty), (String) parameters.get(fsSingleConfigProperty));
        ImplFactory.register(FileSystemRegistryDelegate.class, new Asking() {
            private boolean asked;

            public Enumeration listRoots() {
                if (!asked) {
                    asked = true;
                    Phone.pause(1000);
                }
                return roots.listRoots();
            }

            public boolean addFileSystemListener(FileSystemListener listener) {
                return roots.addFileSystemListener(listener);
            }

            public boolean removeFileSystemListener(FileSystemListener listener) {
                return roots.removeFileSystemListener(listener);
            }
        });
    }

    private interface Asking extends FileSystemRegistryDelegate, Implementation {
    }
}
