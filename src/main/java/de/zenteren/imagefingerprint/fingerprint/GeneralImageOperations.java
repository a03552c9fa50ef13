package de.zenteren.imagefingerprint.fingerprint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class GeneralImageOperations {
	
	/**
	 * Multiplicator used for greyscaleImage, returns green value for a pixel - based on human vision
	 */
	private final static float greenLuminosityMultiplicator = 0.72f;
	
	/**
	 * Multiplicator used for greyscaleImage, returns red value for a pixel - based on human vision
	 */
	private final static float redLuminosityMultiplicator = 0.21f;

	/**
	 * Multiplicator used for greyscaleImage, returns blue value for a pixel - based on human vision
	 */
	private final static float blueLuminosityMultiplicator = 0.07f;
	
	
	
	
	
	/**
	 * Generate a Greyscaled Image of an image or returns the original image if the image is already greyscaled.
	 * The channels are weighted by their luminosity instead of a simple average.
	 * @param coloredImage bufferedImage of colored Image
	 * @return bufferedImage of greyscaled Image
	 */
	public static BufferedImage greyscaleImageLuminosity(BufferedImage coloredImage){
		
		//if image is already gray return
		if(coloredImage.getType() == BufferedImage.TYPE_BYTE_GRAY) return coloredImage;
		// Grey inputs are returned as the same object, not a new image.
		if(coloredImage.getType() == BufferedImage.TYPE_USHORT_GRAY) return coloredImage;
		
		//create a new bufferedImage with the same dimensions and color format
		BufferedImage greyImage = new BufferedImage(coloredImage.getWidth(), coloredImage.getHeight(), coloredImage.getType());
		
		//run through every pixel of the image - y&x reversed because of the row major order
		for(int y=0; y<coloredImage.getHeight(); y++){
			for(int x=0; x<coloredImage.getWidth(); x++){
						
				//get RGB value of current pixel and transform into "Color" Object for further calculations
				Color color = new Color(coloredImage.getRGB(x, y));
				
				//calculate shades for every cannel
				float greenPart = color.getGreen() * greenLuminosityMultiplicator; 
				// The weights sum to 0.21 + 0.72 + 0.07 = 1.0, so white gives 255 + 0.5, truncated
				// to 255, staying inside Color's 0..255 range.
				float redPart = color.getRed() * redLuminosityMultiplicator;
				float bluePart = color.getBlue() * blueLuminosityMultiplicator;
				//create an integer with rounding (0.5)
				int sum = (int) (greenPart + redPart + bluePart + 0.5);
				
				//set calculated Greyscale value to the new image.
				Color grey = new Color(sum,sum,sum);
				greyImage.setRGB(x, y, grey.getRGB());
			}
		}
		return greyImage;
	}
	
	/**
	 * Scale the Image to given dimension in width and height
	 * @param unscaledImage
	 * @param width specify the new width of the image in pixel
	 * @param height specify the new height of the image in pixel
	 * @return a scaled Version of the image
	 */
	public static BufferedImage scaleImageToWidthHeight(BufferedImage unscaledImage, int width, int height)
	{
		Image temp = unscaledImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// Uses the source type, so a TYPE_CUSTOM image is rejected by the BufferedImage
		// constructor. The result is stretched to exactly width x height, ignoring aspect ratio.
		BufferedImage scaledImage = new BufferedImage(width, height, unscaledImage.getType());

		Graphics2D graphics = scaledImage.createGraphics();
		graphics.drawImage(temp, 0, 0, null);
		// Releases the graphics context once drawing is done.
		graphics.dispose();

		return scaledImage;
	}

	/**
	 * transforms the image into a image with equalized histogram 
	 * @param image which hsitogram should be equalized
	 * @return image with equalized histogram
	 */
	public static BufferedImage equalizeHistogram(BufferedImage image) {
		BufferedImage equalizedImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		
		//Values for the new pixel-value, depending on the old value (hence the length = 256 colors)
		int [] valueConversion = calculateValueConversion(image);
		
		//calculate the new color values of every pixel depending on ConversionList
		for (int x = 0; x < image.getWidth(); x++){
			for (int y = 0; y < image.getHeight(); y++){ 
				//get oldPixelvalue (grey bytes are the same)
				int oldValue =  new Color(image.getRGB(x, y)).getRed();
				// Only grey values present in the image are looked up, so entries below the lowest
				// grey never reach setRGB.
				int newValue = valueConversion[oldValue];
				//set value in picture
				equalizedImage.setRGB(x, y,  new Color(newValue, newValue, newValue).getRGB());
			}
		}
		return equalizedImage;
	}
	
	/**
	 * generate a x^n scaled representation of the histogram of the image
	 * @param image the histogram for which this method should be calculated
	 * @return x^n scaled histogram represented by array of integers
	 */
	private static int [] calculateValueConversion(BufferedImage image){
		//create array conversion for every possible value of color field of Image
		int [] valueConversion = new int[256];
				
		//calculate cumulative histogram for picture
		for (int x = 0; x < image.getWidth(); x++){
			for (int y = 0; y < image.getHeight(); y++){ 
				//get old pixelvalue (grey bytes are the same)
				int oldValue =  new Color(image.getRGB(x, y)).getRed();
				//count the pixel for its value and every higher value
				for(int i = 255; i >= oldValue; i--) valueConversion[i]++;
			}
		}
		
		//calculate x^n scaled histogram 
		int minCDF = findCDFMin(valueConversion);
		int maxCDF = valueConversion[255];

		for(int i = 0; i < 256; i++){
			// Example: greys {10, 10, 20, 30} give counts 2, 3, 4, min 2 and max 4, mapping to 0,
			// 64 and 128. Entries below the lowest grey turn negative but are never looked up.
			valueConversion[i] = (int) (( (double)valueConversion[i] - minCDF ) / maxCDF * 256);
		}
		
		return valueConversion;
	}
	
	private static int findCDFMin(int [] cdfs){
		//CDF (x^n scaled histogram) is sorted, therefore the first value with greater than zero
		//is the minimum
		for(int i = 0; i < cdfs.length; i++) if (cdfs[i] > 0) return cdfs[i];
		return 0;
	}
	
	
	
}
