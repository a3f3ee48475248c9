package com.calvodex.eum.util;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.FileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public class DFSUtil {

    public static String mod = "DFSUTIL";
    /**
     * Passed to the pool together with the user id for every client.
     */
    public static String serviceName = "site24x7";
    
	static{
		EUMLog.log(mod, " SERVER DIR=" +System.getProperty("server.dir") );

		if(System.getProperty("server.dir") != null){
			System.setProperty("server.dir", System.getProperty("server.dir") );
		}

	}
    
    public static void main(String[] args) {
    }

    /**
     * Over Write flag defaults to false<br>
     * @param userID
     * The EM ACcount ID
     * @param filePath
     * DFS FilePath.Should be name like /testDir/
     * @param file
     * File to be store in Account
     * @return
     * Hashtable containing folling key<br>
     * filePath= filePath + fileName,
     * blockID=blockid
     */
    public static Hashtable storeFileInDFS(String userID, String filePath, File file) {
        return storeFileInDFS(userID, filePath, file,false);
    }

    /**
     * Stores the file in DFS under filePath + file name
     * @param userID
     * The EM ACcount ID
     * @param filePath
     * DFS FilePath.Should be name like /testDir/
     * @param file
     * File to be store in Account
     * @param overwrite
     * Whether an existing DFS file is overwritten
     * @return
     * Hashtable containing keys filePath and blockID
     */
    public static Hashtable storeFileInDFS(String userID, String filePath, File file, boolean overwrite) {
        EUMLog.log(mod,userID + ",storeFileInDFS Recvd filepath="+filePath+",overwrite="+overwrite+" ,fileName="+
                file.getName()+ ", fileExists="+ file.exists());

        Hashtable response = new Hashtable();
        DFSClient dfsc = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        try{
            String fileName = file.getName();
            // filePath is replaced by the full DFS path before anything can fail, so the log lines
            // and the response both carry it. filePath should end with a separator: "/testDir/" +
            // "a.xml" gives "/testDir/a.xml".
            filePath = filePath + fileName;
            dfsc = getDFSClient(userID);

            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            byte[] data = new byte[4096];
            int i;

            os = dfsc.write(filePath,overwrite);
            while((i = bis.read(data))!=-1){
                os.write(data, 0, i);
            }
            os.flush();
        }
        catch(Exception e){
        	EUMLog.log(mod, filePath + ",Exception while storing file in DFS."+Util.getStackTrace(e));
            return new Hashtable();
        }finally{
            // The DFS output stream is closed before the block id is read and before the client
            // goes back to the pool.
            closeStream(os);
            closeStream(bis);
            closeStream(fis);
            try{
                // This runs on the failure path too, but the catch returns a new empty Hashtable,
                // so entries put here reach the caller only on success. If no client was obtained,
                // getBlockId throws, the exception is logged, and the response stays empty.
                String blockID = dfsc.getBlockId();
                response.put("blockID", blockID);
                response.put("filePath", filePath);
            }catch(Exception e){
                EUMLog.log(mod, filePath + ",Exception while storing file in DFS(getting dfs dets)."+Util.getStackTrace(e));
            }
            // The client is returned on every path, even when it is null because getDFSClient
            // failed.
            returnDFSClient(dfsc);
        }
        return response;
    }
    
    /**
     * Returns an open stream that the caller must close, or null if the read failed. The client
     * goes back to the pool before the caller reads the stream.
     */
    public static InputStream readFileIOFromDFS(String filePath, String blockID, String userID){
        EUMLog.log(mod, userID + ",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);

        DFSClient dfsc = null;
        InputStream is = null;
        
        try{
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath, blockID);
        }
        catch(Exception e){
        	closeStream(is);
            EUMLog.log(mod, userID + ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
            e.printStackTrace();
            return is;
        }finally{
            returnDFSClient(dfsc);
        }
        
        return is;
    }

    /**
     * The file will be read and stored in local file system
     * @param filePath
     * Represents Path of File in DFS system
     * @param blockID
     * Represent blockID of that file
     * @param userID
     * Represents Account ID is  storing account
     * @param toImgFileName
     * Local Full path where the file is be stored <br>
     * Eg F:\\file1.xml
     */
    public static void readFileFromDFS(String filePath, String blockID, String userID, String toImgFileName) throws IOException{
        EUMLog.log(mod, userID + ",readFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        InputStream is = null;
        try{
            dfsc = getDFSClient(userID);
            is = dfsc.read(filePath, blockID);
            // writeToLocalFile closes is itself. The close in finally repeats it and also covers a
            // failure before the copy starts.
            writeToLocalFile(is, toImgFileName);

        }
        catch(Exception e){
            EUMLog.log(mod, userID + ",Exception in reading file from DFS,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
            e.printStackTrace();
            throw e;
        }finally{
            closeStream(is);
            returnDFSClient(dfsc);
        }
    }

    /**
     * The file read as a string through a temporary local copy (readFileFromDFS).
     */
    public static String readFileFromDFSAsString(String filePath, String blockID, String userID){
        File file = null;
        try{
            file = File.createTempFile("dfs", ".tmp");
            readFileFromDFS(filePath, blockID, userID, file.getPath());
            return Util.readFile(file.getPath());
        }
        catch(Exception e){
            EUMLog.log(mod, userID + ",Exception in reading file from DFS as string,filepath="+filePath+",blockid="+blockID+", Excep="+Util.getStackTrace(e));
            return null;
        }finally{
            if(file != null) file.delete();
        }
    }

    /**
     * Remove file in DFS using blockid
     * @param filePath
     * DFS File Path
     * @param blockID
     * BlockID Retriewed while storing File
     * @param userid
     * Account Id
     */
    public static void removeFileFromDFS(String filePath, String blockID, String userid){
        EUMLog.log(mod, userid + ",removeFileFromDFS Recvd filePath="+filePath+",blockid="+blockID);

        DFSClient dfsc = null;
        try{
            dfsc = getDFSClient(userid);
            dfsc.delete(filePath, blockID);
        }
        catch(Exception e){
            EUMLog.log(mod, "removeFileFromDFS Exception while removing file="+Util.getStackTrace(e));
            e.printStackTrace();
            return;
        }finally{
            returnDFSClient(dfsc);
        }
    }

    /**
     * DFS deletes Entire Directory
     * @param path
     * DFS Path <br>
     * Monitorid's will give Monitor Dir
     * @param userid
     * Account Id
     */
    public static void removeDirectoryFromDFS(String path, String userid){
        DFSClient dfsc = null;
        try{
        	EUMLog.log(mod, userid + ",removeDirFromDFS Recvd Path(monitorid)="+path+",userid="+userid);
            dfsc = getDFSClient(userid);
            dfsc.deleteDirectory(path);
        }
        catch(Exception e){
            EUMLog.log(mod, "removeFileFromDFS Exception while removing file="+Util.getStackTrace(e));
            e.printStackTrace();
            return;
        }finally{
            returnDFSClient(dfsc);
        }
    }

    /**
     * Remove User Details from DFS
     * @param userid
     */
    public static void removeUser(String userid) {
        DFSClient dfsc = null;
        try{
        	EUMLog.log(mod, userid + ",Going to remove user from dfs");
            dfsc = getDFSClient(userid);
            dfsc.deleteUser();
        }catch(Exception e){
        	EUMLog.log(mod, userid + ": removeUser Exception=" + Util.getStackTrace(e));
        }finally{
            returnDFSClient(dfsc);
        }
    }

    /**
     * Gets a DFSClient from the pool
     * @return
     * the client, or null if it could not be obtained
      */
    public static DFSClient getDFSClient(String userid) {
        DFSClient dfsClient = null;
        try{
        	dfsClient = DFSClientPool.getDFSClient(userid, serviceName);
        }catch(Exception e){
            EUMLog.log(mod, userid + ": Exception while getting DFS Client");
            e.printStackTrace();
        }
        return dfsClient;
    }

    /**
     * Accepts a null client. Any exception from the pool is logged here and not passed on.
     */
    public static void returnDFSClient(DFSClient dfsClient) {
        try{
            DFSClientPool.returnDFSClient(dfsClient);
        }catch(Exception e){
            EUMLog.log(mod, "Exception in returning DFSClient");
            e.printStackTrace();
        }
    }

    /**
     *
     *Uses DFS APIs to list and log the files under the given path
     */
    public static void listFilesFromDFS(String userID, String path){
        DFSClient dfsc = null;
        try{
            dfsc = getDFSClient(userID);
            List paths = dfsc.list(path);
            EUMLog.log(mod, path+ ",ListFilesFromDFS list paths size: "+paths.size());
            for (int i=0;i<paths.size();i++) {
                FileInfo info = (FileInfo)paths.get(i);
                // Null entries in the listing are skipped.
                if(info!=null)
                EUMLog.log(mod,path+",ListFilesFromDFS("+i+") AbsPath= "+info.getAbsolutePath()+",File Name="+
                        info.getFileName()+ ",blockid="+ info.getBlockId() + ",Path="+info.getPath() + ",class="+
                        info.getClass() + ",Info(in string)="+info.toString());
            }
        }catch(Exception e){
        	EUMLog.log(mod,path+",listFilesFromDFS Exception in  listing files="+Util.getStackTrace(e));
            e.printStackTrace();
        }finally{
            returnDFSClient(dfsc);
        }
    }

    /**
     * Always closes the given stream, even on failure. An existing local file is truncated. A copy
     * that fails partway leaves a partial file, and the failure is passed on to the caller.
     */
    public static void writeToLocalFile(InputStream is, String toImgFileName) throws IOException{
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try{
            EUMLog.log(mod, "DFS writeToLocalFile-->toImgFileName="+toImgFileName);
            fos = new FileOutputStream(new File(toImgFileName));
            bis = new BufferedInputStream(is);
            byte[] data = new byte[4096];
            int i;

            while((i = bis.read(data))!=-1){
                fos.write(data, 0, i);
            }
            fos.flush();
        }catch(Exception e){
            EUMLog.log(mod,"Exception while writing DFS file to local file");
            e.printStackTrace();
            throw e;
        }finally{
            closeStream(is);
            closeStream(bis);
            closeStream(fos);
        }
    }

    /**
     * To get the file info based on filepath and blockid
     * @param filePath
     * @param blockID
     * @param userid
     * @return
     */
    public static String getFileInfo(String filePath, String blockID, String userid){
    	EUMLog.log(mod, "getFileInfo Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        try{
            dfsc = getDFSClient(userid);
            
            FileInfo info = dfsc.getDetail(filePath, blockID);
            return getFileInfo(info);
        }
        catch(Exception e){
        	EUMLog.log(mod, userid + "getFileInfo Exception while getting file info-"+blockID+","+filePath );
            e.printStackTrace();
        }finally{
            returnDFSClient(dfsc);
        }
        return null;
    }

    public static void printFileInfo(FileInfo info) {
    	EUMLog.log(mod, "FileInfo is="+getFileInfo(info));
    }
    
    public static String getFileInfo(FileInfo info) {
    	String fileinfo = null;
        if(info!=null){
            fileinfo = info.toString();
        }
        return fileinfo;
    }
    
    /**
     * Function to check wheter file is exists on DFS
     */
    
    public static boolean isFileExists(String filePath, String blockID, String userid){
    	EUMLog.log(mod, userid + ",In isFileExists Recvd filePath="+filePath+",blockid="+blockID);
        DFSClient dfsc = null;
        
        try{
            dfsc = getDFSClient(userid);
            return dfsc.exists(filePath, blockID);
        }
        catch(Exception e){
        	EUMLog.log(mod, userid + ",getFileInfo Exception while getting file info-"+blockID+","+filePath );
            e.printStackTrace();
        }finally{
            returnDFSClient(dfsc);
        }
        return false;
    }
    
    public static void getBlockList(String userid){
        EUMLog.log(mod, "getBlockList Recvd userid="+userid);

        DFSClient dfsc = null;
        try{
            dfsc = getDFSClient(userid);
            List paths = dfsc.getBlockList(false);
            EUMLog.log(mod, "getBlockList Block List-->Path Size="+paths.size());
            for (int i=0;i<paths.size();i++) {
                FileInfo info = (FileInfo)paths.get(i);
                EUMLog.log(mod, "getBlockList BlockList Info---"+info);
                printFileInfo(info);
            }
        }
        catch(Exception e){
        	EUMLog.log(mod, "Exception while getting blocklist="+Util.getStackTrace(e));
            e.printStackTrace();
        }finally{
            returnDFSClient(dfsc);
        }
    }

    /**
     * A null stream is ignored. Close failures are logged and never thrown, so callers can close
     * several streams in a row.
     */
    public static void closeStream(OutputStream os){
        try{
            if(os!=null)os.close();
        }catch(Exception e){
        	EUMLog.log(mod, "Exception while closing output stream"+Util.getStackTrace(e));
        	e.printStackTrace();
        }
    }

    public static void closeStream(InputStream is){
        try{
            if(is!=null)is.close();
        }catch(Exception e){
        	EUMLog.log(mod, "Exception while closing input stream"+Util.getStackTrace(e));
            e.printStackTrace();
        }
    }
}
