/*
 * Static helpers that map an identifier, extension and folder to a file in an app-private
 * directory from Context.getDir, and that write, look up or clear those files. Every method builds
 * the path the same way, <dir>/<identifier>.<extension>, so a file written by saveToInternalSorage
 * is found by checkFileIfExist and loadFileFromStorage with the same arguments. getDir creates the
 * directory if it is missing.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageManager {




    /**
     * Null or empty data writes nothing and returns null; otherwise any existing file is
     * overwritten and the directory path, not the file path, is returned.
     */
    public static String saveToInternalSorage(Activity context,Object identifier,String imageExtension,String folderName,byte[] data) throws IOException {

        if(data!=null && data.length>0){


            // The identifier goes through toString: identifier 42 with extension PNG gives
            // "42.PNG".
            String filename =  identifier + "." + imageExtension;
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
            File myPath = new File(directory,filename);
            FileOutputStream fos = new FileOutputStream(myPath);


            fos.write(data);
            fos.close();


            return directory.getAbsolutePath();
        }
        else
        {
            return null;
        }

    }


    /**
     * Only builds the File object; it does not check that the file exists.
     */
    public static File loadFileFromStorage(Activity context,Object identifier,String imageExtension,String folderName) throws FileNotFoundException {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());


        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);

        String fileName = directory.getAbsolutePath()+"/"+identifier+"."+imageExtension;

        return new File(fileName);
    }

    public static boolean checkFileIfExist(Activity context,Object identifier,String imageExtension,String folderName){
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());

        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        File file = new File(directory.getAbsolutePath()+"/"+identifier+"."+imageExtension);
        return file.exists();
    }

    /**
     * Deletes only the directory's direct children and keeps the directory itself; File.delete
     * leaves any non-empty subdirectory in place.
     */
    public static void deleteDirectory(Activity context, String folderName){


        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directoryI = cw.getDir(folderName, Context.MODE_PRIVATE);

        if(directoryI.isDirectory())
        {
            //noinspection ConstantConditions
            String[] children = directoryI.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(directoryI, children[i]).delete();
            }
        }


    }



}
