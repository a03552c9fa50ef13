package de.zenteren.imagefingerprint.database;

import de.zenteren.imagefingerprint.fingerprint.FingerprintAlgorithms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Provides simple access to a Derby in-process database containing images and
 * their corresponding fingerprints Provides generalized methods which executes
 * all necessary statements and uses prepared statements for security reasons
 */
public class ImageDatabase {

	/**
	 * Column lookups below go by name, so these SQL strings and the column name constants must
	 * agree with the table created in createTable.
	 */
	private static final String selectAllString = 
			"select * from APP.IMAGES";
	private static final String selectAllNamesString = 
			"select name from images";
	private static final String selectAllNamesLikeString = 
			"select name from images where name like ?";
	private static final String selectAllWithNameString =
			"select * from images where name = ?";
	private static final String insertNewImage =
			"insert into images (id, name, image, fingerprintMHO, fingerprintBMV, fingerprintCH, format) values (?,?,?,?,?,?,?)";
	private static final String findHighestId = 
			"select * from images order by id desc";
	private static final String deleteByName = 
			"delete from IMAGES WHERE name = ?";
	/**
	 * The capital F does not matter here, because Derby folds unquoted identifiers to upper case
	 * when matching column names.
	 */
	private static final String columnNameMHO = "FingerprintMHO";
	private static final String columnNameBMV = "fingerprintBMV";
	private static final String columnNameCH = "fingerprintCH";
	private static final String columnNameName = "name";
	private static final String columnNameFormat = "format";
	private static final String columnNameImage = "image";
	
	
	private static final String columnNameId = "id";



	/**
	 * Method to be executed on first use - when constructing the database
	 * 
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	public static void firstConnection() throws SQLException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// URL for connecting to database.
		String url = "jdbc:derby:FingerprintDB;create = true";

		// Embedded Derby driver
		String driver = "org.apache.derby.jdbc.EmbeddedDriver";

		// Username and password when connecting
		String username = "APP";
		String password = "APP";

		// Loading the embedded driver class registers it with DriverManager before the first
		// getConnection call.
		Class.forName(driver).newInstance();

		// The ";create = true" in the URL makes Derby create the FingerprintDB database when it
		// does not exist yet.
		Connection conn = DriverManager.getConnection(url, username, password);

		// Derby stores unquoted names in upper case, so the table is looked up as "IMAGES".
		// Searching for "images" would find nothing and the table would be created a second time.
		ResultSet rs = conn.getMetaData().getTables(null, null, "IMAGES", null);
		
		if (!rs.next()) {
			createTable(conn);
		}
		rs.close();
		conn.close();
	}

	/**
	 * returns the name of the column in the database which contains the
	 * FingerprintMHO
	 * 
	 * @return column name
	 */
	public static String getColumnNameMHO() {
		return columnNameMHO;
	}
	
	/**
	 * returns the name of the column in the database which contains the
	 * FingerprintBMV
	 * 
	 * @return column name
	 */
	public static String getColumnNameBMV() {
		return columnNameBMV;
	}
	
	/**
	 * returns the name of the column in the database which contains the
	 * FingerprintCH
	 * 
	 * @return column name
	 */
	public static String getColumnNameCH(){
		return columnNameCH;
	}
	
	/**
	 * Returns column name from the FingerprintAlgorithm
	 */
	public static String getColumnName(FingerprintAlgorithms algorithm){
		// Any algorithm not listed falls back to the MHO column. A null algorithm throws
		// NullPointerException when the switch runs.
		switch(algorithm){
		case BMV:
			return columnNameBMV;
		case CH:
			return columnNameCH;
		case MHO:
			return columnNameMHO;
		default:
			return columnNameMHO;
		}
	}
	
	/**
	 * Establish a connection to the embedded Derby DB
	 * 
	 * @return connection to the database
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SQLException
	 */
	private static Connection createConnection() throws SQLException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// URL for connecting to database.
		String url = "jdbc:derby:FingerprintDB";

		// Embedded Derby driver
		String driver = "org.apache.derby.jdbc.EmbeddedDriver";

		// Username and password when connecting
		String username = "APP";
		// Unlike firstConnection, this URL has no create flag, so connecting fails with
		// SQLException until firstConnection has created the database.
		String password = "APP";

		try {
			Class.forName(driver).newInstance();

			return DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			// If connecting causes error
			throw e;
		}
	}
	

	/**
	 * Gets all images in the database and their corresponding fingerprints
	 * 
	 * @return ArrayList of all images with fingerprint in the database
	 */
	public static ArrayList<ImageWithFingerprint> getAllImages()
			throws SQLException, IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		ArrayList<ImageWithFingerprint> allImages = new ArrayList<ImageWithFingerprint>();

		// Each public method opens its own connection and closes it in finally, so no connection
		// is shared between calls.
		Connection conn = createConnection();
		Statement statement = conn.createStatement();

		try {
			ResultSet res = statement.executeQuery(selectAllString);

			while (res.next()) {
				String name = res.getString(columnNameName);
				String format = res.getString(columnNameFormat);
				// The stored blob is decoded back into a BufferedImage. ImageIO.read returns null
				// when no reader matches the stored bytes.
				BufferedImage image = ImageIO.read(res.getBlob(columnNameImage)
						.getBinaryStream());
				// Here fingerprints are read with getBytes, whereas getImageByName and
				// getAllNamesWithFingerprint read them as Blobs and free them.
				byte[] fingerprint = res.getBytes(columnNameMHO);
				byte[] fingerprintBlockMean = res.getBytes(columnNameBMV);
				byte[] fingerprintColorHistogram = res.getBytes(columnNameCH);

				allImages.add(new ImageWithFingerprint(image, fingerprint, fingerprintBlockMean, fingerprintColorHistogram, name, format));
			}

			return allImages;
		} catch (SQLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
			conn.close();
		}
	}

	/**
	 * Gets all names of images in the database
	 * 
	 * @return ArrayList of all names of images in the database
	 */
	public static ArrayList<String> getAllImageNames() throws SQLException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		ArrayList<String> allImageNames = new ArrayList<String>();

		Connection conn = createConnection();
		Statement statement = conn.createStatement();

		try {
			ResultSet res = statement.executeQuery(selectAllNamesString);

			while (res.next()) {
				allImageNames.add(res.getString(columnNameName));
			}

			return allImageNames;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
			conn.close();
		}
	}

	/**
	 * Gets all names like specified name
	 * 
	 * @param name
	 *            text that has to be contained in the image name
	 * @return ArrayList of all matching image names
	 */
	public static ArrayList<String> getAllImageNamesLike(String name)
			throws SQLException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		ArrayList<String> allImageNames = new ArrayList<String>();

		Connection conn = createConnection();
		PreparedStatement pstmt = conn.prepareStatement(selectAllNamesLikeString);

		try {
			// The name is wrapped in "%" wildcards, so it matches any image name that contains it.
			// Any "%" or "_" inside the name also acts as a wildcard.
			pstmt.setString(1, "%" + name + "%");

			ResultSet res = pstmt.executeQuery();

			while (res.next()) {
				allImageNames.add(res.getString(columnNameName));
			}

			return allImageNames;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
	}
	
	/**
	 * Gets all names and their corresponding fingerprints to a specific algorithm in the
	 * database
	 * 
	 * @return ArrayList of all names with fingerprint in the database
	 */
	public static ArrayList<NameWithFingerprint> getAllNamesWithFingerprint(String columnName)
			throws SQLException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		ArrayList<NameWithFingerprint> nwfs = new ArrayList<NameWithFingerprint>();

		Connection conn = createConnection();
		// The column name is concatenated into the SQL, because a placeholder cannot stand for a
		// column. Callers should pass a value from getColumnName or one of the getColumnName*
		// methods.
		String statement = "select name, " + columnName + " from images";
		PreparedStatement pstmt = conn.prepareStatement(statement);

		try {
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {
				// A NULL fingerprint column gives a null Blob, and BlobToByteArrayAndFree then
				// throws NullPointerException.
				nwfs.add(new NameWithFingerprint(res.getString("name"), BlobToByteArrayAndFree(res.getBlob(columnName))));
			}

			return nwfs;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
	}
	
	/**
	 * Removes an image with a unique name from the database
	 * 
	 * @param name
	 *            of the image
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static void removeWithUniqueName(String name) throws SQLException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Connection conn = createConnection();
		// Every row with this name is deleted. A name that is not in the table deletes nothing and
		// raises no error.
		PreparedStatement pstmt = conn.prepareStatement(deleteByName);

		try {
			pstmt.setString(1, name);

			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
	}
	
	/**
	 * Inserts a specific image in the database if the name is unique
	 * 
	 * @param image
	 * @return true if the image was inserted, false if the name already exists
	 */
	public static boolean insertIfNameIsUnique(ImageWithFingerprint image)
			throws SQLException, IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {

		Connection conn = createConnection();
		PreparedStatement pstmt = conn.prepareStatement(insertNewImage);
		
		try {
			// The name check and the id lookup run as separate queries before the insert. Two
			// concurrent inserts can therefore pass the check together, or pick the same id and
			// fail on the primary key.
			if(isNameAlreadyExisting(conn, image.getName())){
				return false;
			}
			// The new id is the highest existing id plus one; an empty table gives id 1. For
			// example, with ids 3 and 7 present the new row gets 8.
			pstmt.setInt(1, (getHighestId(conn) + 1));
			pstmt.setString(2, image.getName());
			pstmt.setBinaryStream(3,
					BuffImgToByArrInStream(image.getImage(), image.getFormat()));
			pstmt.setBytes(4, image.getFingerprint());
			pstmt.setBytes(5, image.getFingerprintBlockMean());
			pstmt.setBytes(6, image.getFingerprintColorHistogram());
			pstmt.setString(7, image.getFormat());
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
		// This is reached only after a successful insert. An early return of false still runs the
		// finally block and closes the connection.
		return true;
	}

	/**
	 * Inserts a specific image in the database; throws an
	 * IllegalArgumentException if the name is not unique
	 * 
	 * @param image
	 */
	public static void insertWithUniqueName(ImageWithFingerprint image)
			throws SQLException, IllegalArgumentException, IOException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException {

		Connection conn = createConnection();
		PreparedStatement pstmt = conn.prepareStatement(insertNewImage);
		
		try {
			if(isNameAlreadyExisting(conn, image.getName())){
				throw new IllegalArgumentException("Name " + image.getName() + " is already existing in the database");
			}
			pstmt.setInt(1, (getHighestId(conn) + 1));
			pstmt.setString(2, image.getName());
			pstmt.setBinaryStream(3,
					BuffImgToByArrInStream(image.getImage(), image.getFormat()));
			pstmt.setBytes(4, image.getFingerprint());
			pstmt.setBytes(5, image.getFingerprintBlockMean());
			pstmt.setBytes(6, image.getFingerprintColorHistogram());
			pstmt.setString(7, image.getFormat());
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
	}

	/**
	 * Checks if a specified name is already in the database
	 * 
	 * @param name to look for
	 * @return true if name is already there otherwise false
	 * @throws SQLException
	 */
	private static boolean isNameAlreadyExisting(Connection conn, String name)
			throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(selectAllWithNameString);

		try {
			pstmt.setString(1, name);

			ResultSet res = pstmt.executeQuery();

			// Any matching row counts, so a name that already appears several times still returns
			// true.
			return res.next();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
		}
	}

	/**
	 * Searches for the image with a unique name and returns the
	 * ImageWithFingerprint with all information
	 * 
	 * @param name
	 * @return the found ImageWithFingerprint or null if no Image can be found
	 *         (non-unique name results to undefined behavior)
	 */
	public static ImageWithFingerprint getImageByName(String name)
			throws SQLException, IOException, Exception {
		Connection conn = createConnection();
		PreparedStatement pstmt = conn.prepareStatement(selectAllWithNameString);

		try {
			pstmt.setString(1, name);
			ResultSet res = pstmt.executeQuery();
			// When the name is duplicated, only the first row returned is used.
			if (!res.next()) {
				return null;
			}
			String format = res.getString(columnNameFormat);
			BufferedImage image = ImageIO.read(res.getBlob(columnNameImage).getBinaryStream());
			byte[] fingerprintMHO = BlobToByteArrayAndFree(res.getBlob(columnNameMHO));
			byte[] fingerprintBMV = BlobToByteArrayAndFree(res.getBlob(columnNameBMV));
			byte[] fingerprintCH = BlobToByteArrayAndFree(res.getBlob(columnNameCH));
			
			return new ImageWithFingerprint(image, fingerprintMHO, fingerprintBMV, fingerprintCH, name, format);
		} catch (SQLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			conn.close();
		}
	}

	/**
	 * Gets the highest id of a image in the database!
	 * 
	 * @return highest id in the database
	 * @throws SQLException
	 */
	private static int getHighestId(Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(findHighestId);

		try {
			ResultSet res = pstmt.executeQuery();
			if (!res.next()) {
				return 0;
			}
			// The query sorts by id descending, so the first row carries the highest id.
			return res.getInt(columnNameId);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
		}

	}

	/*
	 * Converts BufferedImage to ByteArrayInputStream
	 */
	private static ByteArrayInputStream BuffImgToByArrInStream(
			BufferedImage img, String format) throws IOException {
		// The whole encoded image is held in memory as a byte array before it is streamed to the
		// database.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, byteArrayOutputStream);
			return new ByteArrayInputStream(
					byteArrayOutputStream.toByteArray());
		} catch (IOException e) {
			throw e;
		}
	}

	/*
	 * Converts a blob to a byte array and releases the blob
	 */
	private static byte[] BlobToByteArrayAndFree(Blob blob)
			throws SQLException {
		// Blob positions start at 1. The cast to int assumes the blob is shorter than 2 GB.
		int blobLength = (int) blob.length();
		byte[] blobAsBytes = blob.getBytes(1, blobLength);
		// release the blob and free up memory.
		blob.free();

		return blobAsBytes;
	}
	
	private static void createTable(Connection conn) throws SQLException{
		Statement statement = conn.createStatement();
		// Nothing enforces unique names; the insert methods check for duplicates in code. The name
		// is limited to 80 characters and the format to 10.
		statement.execute("create table  APP.images(id int PRIMARY KEY, name varchar(80), format varchar(10), image blob, fingerprintMHO blob, fingerprintBMV blob, fingerprintCH blob)");
	}
}
