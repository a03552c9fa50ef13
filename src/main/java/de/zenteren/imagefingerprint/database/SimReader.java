package de.zenteren.imagefingerprint.database;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * Unpacks an .a3sim zip archive into a temporary folder and rebuilds the main image, its similar
 * images and their similarity ratings from the report.
 */
public class SimReader {
	private String a3SimFilePath;
	private final String reportName = "report.txt";
	private final String tempDirName = "a3simtmp/";
	private final String similaritiesDirName = "similarities/";
	private ImageWithFingerprint image = null;
	private ArrayList<IWFWithSimilarity> similarImages = new ArrayList<>();
	
	public ImageWithFingerprint getImage() {return image;}
	
	public ArrayList<IWFWithSimilarity> getSimilarImages() {return similarImages;}
	
	public SimReader(String a3SimFilePath){
		this.a3SimFilePath = a3SimFilePath;
		this.similarImages = new ArrayList<>();		
	}
	
	
	/**
	 * Re-reading resets the similar images, but image keeps its previous value when no file name
	 * matches the archive's name.
	 */
	public void read() throws IOException{
		this.similarImages = new ArrayList<>();	
		
		unpack(this.a3SimFilePath);
		
		// Only files ImageIO can decode are kept, so report.txt and other non-image entries drop
		// out here. Of the extracted subfolders only the similarities folder is read, below.
		ArrayList<ImageWithFingerprint> iwfs = loadAllImagesFromDirectory(tempDirName);
		String archiveName = getFileNameWithoutExtension(a3SimFilePath);
		for (ImageWithFingerprint iwf : iwfs){
			// The main image is the one whose base name matches the archive's base name with or
			// without SimWriter's counter, e.g. "cat.a3sim" and "cat(1).a3sim" select "cat.png";
			// every other readable image becomes a similar image.
			String imageName = getFileNameWithoutExtension(iwf.getName());
			if(imageName.equals(archiveName) || imageName.equals(archiveName.replaceFirst("\\(\\d+\\)$", ""))){
				this.image = iwf;
				continue;
			}
			this.similarImages.add(new IWFWithSimilarity(iwf.getImage(),null,null,null, iwf.getName(),iwf.getFormat(),null));
		}
		// SimWriter packs the similar images into the similarities folder, so one may share the
		// main image's name.
		if(new File(tempDirName + similaritiesDirName).isDirectory()){
			for (ImageWithFingerprint iwf : loadAllImagesFromDirectory(tempDirName + similaritiesDirName)){
				this.similarImages.add(new IWFWithSimilarity(iwf, null));
			}
		}
		this.similarImages = parseReportAndAddSimilarities(this.similarImages, this.findReport(this.tempDirName));
		
		// The temp folder is a fixed relative path, so it is removed after every successful read;
		// if an earlier step throws, it is left behind and emptied by the next unpack.
		FileUtils.deleteDirectory(new File(this.tempDirName));
					
	}
	
	private void unpack(String path) throws IOException{
		byte[] buffer = new byte[1024];
		
        //create an empty output directory
        File folder = new File(tempDirName);
        FileUtils.deleteDirectory(folder);
        folder.mkdir();

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(path))) {
        //get the zipped file list entry
        ZipEntry ze = zis.getNextEntry();

        while(ze!=null){

           String fileName = ze.getName();
           File newFile = new File(tempDirName + File.separator + fileName);

            //skip entries that would be written outside the output directory
            if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                ze = zis.getNextEntry();
                continue;
            }

            //a folder entry is only created
            if (ze.isDirectory()) {
                newFile.mkdirs();
                ze = zis.getNextEntry();
                continue;
            }

            //create folders if necessary
            new File(newFile.getParent()).mkdirs();

            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }
            ze = zis.getNextEntry();
        	
        }

        zis.closeEntry();
		}
		
	}
	
	private File findReport(String path){
		File f = new File(path);
		// listFiles returns null for a missing folder, so this throws before the report is looked
		// for.
		for(File tmpf : f.listFiles()){
			if (tmpf.getName().equals(reportName)){
				return tmpf;
			}
		}
		throw new IllegalArgumentException("Couldn't find report file");
	}
	
	private ArrayList<IWFWithSimilarity> parseReportAndAddSimilarities(ArrayList<IWFWithSimilarity> images, File report) throws IOException {
		LineIterator it = FileUtils.lineIterator(report, "UTF-8");
		try {
		    while (it.hasNext()) {
		        String line = it.nextLine();
		        // Each report line is split on commas with surrounding whitespace removed; the
		        // first field must equal an extracted image's file name, and lines naming no image
		        // are skipped.
		        List<String> items = Arrays.asList(line.split("\\s*,\\s*"));
		        int imageIndex = this.findIndexOfImageWithName(items.get(0), images);
		        if (imageIndex >= 0){
		        	ArrayList<Similarity> similarities = new ArrayList<>();
		        	for(int i=0; i<items.size(); i++){
		        		// A field like "MHO: 0.93" yields a Similarity of 0.93 for "MHO". Only
		        		// MHO, BMV and CH are recognised; a recognised key with no value or a
		        		// non-numeric one throws.
		        		List<String> sim = Arrays.asList(items.get(i).split("\\s*:\\s*"));
		        		if(sim.get(0).equals("MHO")){
		        			double similarityNumber = Double.parseDouble(sim.get(1));
		        			similarities.add(new Similarity(similarityNumber, "MHO"));
		        		}
		        		if(sim.get(0).equals("BMV")){
		        			double similarityNumber = Double.parseDouble(sim.get(1));
		        			similarities.add(new Similarity(similarityNumber, "BMV"));
		        		}
		        		if(sim.get(0).equals("CH")){
		        			double similarityNumber = Double.parseDouble(sim.get(1));
		        			similarities.add(new Similarity(similarityNumber, "CH"));
		        		}		        		
		        	}
		        	images.get(imageIndex).setSimilarity(similarities);
		        }
		    }
		} finally {
		    it.close();
		}
		return images;
	}
	
	private int findIndexOfImageWithName(String name, ArrayList<IWFWithSimilarity> images){
		for(int i=0; i<images.size(); i++){
			if(images.get(i).getName().equals(name)){
				return i;
			}
		}
		return -1;
	}
	
	
	private ArrayList<ImageWithFingerprint> loadAllImagesFromDirectory(String path) throws IOException{
		    
	    ArrayList<ImageWithFingerprint> images = new ArrayList<>();
	    File f = new File(path);
	    if (f.isDirectory()){
	        for (File file : f.listFiles(File::isFile)){
	            BufferedImage im = ImageIO.read(file);
	            if (im != null){
	                ImageWithFingerprint iwf = new ImageWithFingerprint(im,null,null,null,file.getName(),getFileExtension(file.getName()));
	                images.add(iwf);
	            }
	        }
	    }
	    else{
	         throw new IllegalArgumentException("Directory Path expected." );
	    }
	    
	    return images;
	}

	private String getFileName(String path){
		int start = path.lastIndexOf('/');
	    start = (start >= 0) ? start + 1 : 0;
	    return path.substring(start);
	}
	
	private String getFileNameWithoutExtension(String path){
		int start = path.lastIndexOf('/');
	    start = (start >= 0) ? start + 1 : 0;
		int end = path.lastIndexOf('.');
		// A leading dot at index 0, as in ".hidden", is not treated as an extension.
		end = (end > 0) ? end : path.length();
		return path.substring(start, end);
	}
	
	private String getFileExtension(String path){
		int start = path.lastIndexOf('.');
		return (start >= 0) ? path.substring(start + 1) : "";
	}
}
