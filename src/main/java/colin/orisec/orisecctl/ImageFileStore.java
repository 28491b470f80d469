/*
 * Saves and loads one PNG bitmap at a configurable directory and file name, in app-private storage
 * or under the shared Pictures directory. The setters return the store so settings can be chained
 * before loadBitmap or saveBitmap. Both methods rebuild the path from the current settings on
 * every call, so a setter change applies to the next load or save.
 */
package colin.orisec.orisecctl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileStore {

    private Context context;
    private String directory = "images";
    private String fileName = "image.png";
    /**
     * False by default, so files go to the private directory from context.getDir unless
     * setUseExternalStorage(true) is called.
     */
    private boolean useExternalStorage;

    public ImageFileStore(Context context) {
        this.context = context;
    }

    /**
     * Resolves the target file from the current settings and creates its directory if it is
     * absent; with the defaults this is image.png inside the private directory that getDir makes
     * for "images".
     */
    private File getImageFile()  {
        File file;
        if (useExternalStorage)
            file = getExternalDirectory(directory);
        else
            file = context.getDir(directory, Context.MODE_PRIVATE);

        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(file,fileName);
        return file;
    }
    private File getExternalDirectory(String name) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), name);

        return file;
    }
    /**
     * Returns null when the file cannot be opened or read, and otherwise whatever BitmapFactory
     * gives for the bytes, which may also be null for undecodable data; the stream is closed in
     * every case.
     */
    public Bitmap loadBitmap() {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(getImageFile());
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
        }
        return null;
    }

    /**
     * Writes PNG at quality 100, a value PNG ignores, and overwrites any existing file. The result
     * is true only when compress succeeded and the stream then closed cleanly; a failure to open,
     * to compress or to close gives false.
     */
    public Boolean saveBitmap(Bitmap bitmap) {
        FileOutputStream outStream = null;
        boolean saved = false;
        try
        {
            File file = getImageFile();
            outStream = new FileOutputStream(file);
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // a successful close reports whether compress wrote the image
            if (outStream != null)
                try {
                    outStream.close();
                    return saved;
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
        }
        return false;
    }

    public ImageFileStore setDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    public ImageFileStore setUseExternalStorage(boolean useExternalStorage) {
        this.useExternalStorage = useExternalStorage;
        return this;
    }

    public ImageFileStore setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

}
