/*
 * Saves one image and its similar images as a single zip archive with the extension a3sim. write
 * builds a fresh folder under the base path holding report.txt, the main image and a similarities
 * subfolder with the other images. moveFolderIntoFile then zips that folder through packFolder and
 * deletes it. Existing folders and archives are not overwritten: a counter is added to the name
 * instead.
 */
package de.zenteren.imagefingerprint.database;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class SimWriter {
	private String path;
	private final String reportName = "report.txt";

	public SimWriter(String path){
		// Every later path is built by plain string concatenation, so this trailing slash is
		// needed.
		this.path = path+"/";
	}
	
	public String write(ImageWithFingerprint image, ArrayList<IWFWithSimilarity> similarImages) throws IOException{
				
		String imageName = removeExtension(image.getName());
		
		int folderExtension = 0;
		String folderPath = this.path + imageName + "/";
		//append a counter until an unused folder name is found
		while (!constructFolder(folderPath)){
			// For an image "cat.png" the candidates are "cat/", "cat_1/", "cat_2/" and so on,
			// since constructFolder returns true only for a name that did not exist yet.
			folderPath = this.path + imageName + "_" + (++folderExtension) + "/";
		}
		
		String similaritiesPath = folderPath + "similarities/";
				
		constructFolder(similaritiesPath);	
		
		this.constructReport(folderPath, this.reportName, this.constructReportContent(similarImages));
		
		// The main image sits at the folder root beside report.txt, while the similar images go
		// into the similarities subfolder.
		ImageIO.write(image.getImage(), image.getFormat(), new File(folderPath+image.getName()));
		
		for (IWFWithSimilarity similarImage : similarImages){
			ImageIO.write(similarImage.getImage(), similarImage.getFormat(), new File(similaritiesPath+similarImage.getName()));
		}


		// The caller gets the path of the archive, not of the staging folder.
		return this.moveFolderIntoFile(folderPath, image.getName());
		
	}
	
	private String moveFolderIntoFile(String folderPath, String imageName) throws FileNotFoundException, IOException{
		
		String fileName = this.path+this.removeExtension(imageName)+".a3sim";

		File f = new File(fileName);
		int fileNameExtension = 0;
		while (f.exists()){
			// For "cat.png" the archive is "cat.a3sim", then "cat(1).a3sim", "cat(2).a3sim" and so
			// on while the earlier names exist.
			fileName = this.path+this.removeExtension(imageName)+"("+(++fileNameExtension)+")"+".a3sim";
			f = new File(fileName);
		}
		
		try(FileOutputStream fileOutputStream = new FileOutputStream(fileName);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)){
			this.packFolder(folderPath, "", zipOutputStream);		
			
			zipOutputStream.closeEntry();
		}
		catch(Exception e){
			// The incomplete archive is removed and the error handed on.
			f.delete();
			throw e;
		}
		finally{
			// The staging folder is removed whether packing succeeded or failed.
			FileUtils.deleteDirectory(new File(folderPath));
		}

		return fileName;
		
	}
	
	/**
	 * Recursively adds each file below folderPath as an entry named entryFolder plus its relative
	 * path; folders get no entry of their own, so an empty subfolder is not stored.
	 */
	private void packFolder(String folderPath, String entryFolder, ZipOutputStream zipOutputStream) throws IOException{
		File f = new File(folderPath);
		for(String element : f.list()){
			String elementPath = folderPath+element;
			File elementFile = new File(elementPath);
			if (!elementFile.isDirectory()){
				// Entries keep the path of their subfolder, so "similarities/cat.png" and the main
				// image "cat.png" are two entries.
				ZipEntry entry = new ZipEntry(entryFolder + element);
				zipOutputStream.putNextEntry(entry);
				try (FileInputStream fileInputStream = new FileInputStream(elementPath)) {
				    byte[] bytesRead = new byte[512];
				    int bytesNum;
				    while ((bytesNum = fileInputStream.read(bytesRead)) > 0){
				        zipOutputStream.write(bytesRead, 0, bytesNum); 
				    }
				}
			}
			else{
				packFolder(elementPath + "/", entryFolder + element + "/", zipOutputStream);
			}			
		}		
	}
    
	/**
	 * The result of mkdir is not checked, so true only means the folder was absent before.
	 */
	private boolean constructFolder(String folderPath){
		File f = new File(folderPath);
			if(!f.exists()){
				f.mkdir();
				return true;
			}
			else{
				return false;
			}		
	}
	
	
	private void constructReport(String path, String fileName, ArrayList<String> content) throws UnsupportedEncodingException, FileNotFoundException, IOException{	
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
	              new FileOutputStream(path+fileName), "utf-8"))) {
	               for(String line: content){
	            	   writer.write(line+"\n");
	               }
	    }	
	}
	
	/**
	 * An empty list gives an empty report.txt.
	 */
	private ArrayList<String> constructReportContent(ArrayList<IWFWithSimilarity> similarImages){
		ArrayList<String> lines = new ArrayList<>();
		for (IWFWithSimilarity image : similarImages){
			lines.add(image.getOutputString());
		}
		return lines;
	}

    /**
     * Deletes children depth first and stops at the first one that cannot be removed, leaving the
     * rest and the folder itself in place.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
	
	/**
	 * Strips only an extension after the last slash: "cat.png" gives "cat", "a.b.png" gives "a.b",
	 * and "dir.v2/cat" stays unchanged.
	 */
	private String removeExtension(String path) {
	    if (path.lastIndexOf('.') > path.lastIndexOf('/'))
	        return path.substring(0, path.lastIndexOf('.'));
	    else
	        return path;
	}	
}
