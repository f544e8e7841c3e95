package com.torneno.semanticsearch.indexing.files;

/*
 * A data file and its metadata file representing a component of a Record or Record Type to be indexed.
 */
public interface SemanticSearchDataFile {
    /**
     * Return the sub-path of the data file corresponding to the AWS S3 bucket location represented by this instance.
     */
    String getS3SubPath();

    /**
     * Return a unique hash of the data file represented by this object instance.
     */
    String generateHash();

    /**
     * Write or copy the data file represented by this object instance and return the local path to the file for
     * uploading.
     */
    String writeDataFile();

    /**
     * Write the metadata file associated with the data file represented by this object instance and return the local
     * path to the file for uploading.
     */
    String writeMetadataFile();

    /**
     * Return the local data file path corresponding to the AWS S3 bucket location represented by this instance.
     */
    String getDataFileLocalPath();

    /**
     * Return the local metadata file path corresponding to the AWS S3 bucket location represented by this instance.
     */
    String getMetadataFileLocalPath();
}
