/*
 * Drains the presigned upload queue: for each request it sends the document, then the metadata
 * file, through the REST client to the same presigned URL, and afterwards deletes both local
 * files. Emptying this queue is one of the conditions the status poller checks before treating an
 * index event as done uploading.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.semanticsearch.models.PresignedRecordUploadRequest;

import java.io.File;
import java.util.concurrent.BlockingDeque;

public class IndexableRecordConsumer implements Runnable {

  private final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue;
  private final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient;

  public IndexableRecordConsumer(final BlockingDeque<PresignedRecordUploadRequest> documentPathQueue,
      final RecordsSemanticSearchRestClient recordsSemanticSearchRestClient) {
    this.documentPathQueue = documentPathQueue;
    this.recordsSemanticSearchRestClient = recordsSemanticSearchRestClient;
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      PresignedRecordUploadRequest recordUploadRequest;
      try {
        recordUploadRequest = documentPathQueue.take();
      } catch (InterruptedException e) {
        // Setting the flag again makes the while condition false, so the loop exits.
        Thread.currentThread().interrupt();
        continue;
      }
      // The document upload also passes the hash and the index event id; the metadata upload
      // passes only the file path and headers.
      recordsSemanticSearchRestClient.uploadDocumentToPresignedUrl(recordUploadRequest.getPresignedUrl(),
          recordUploadRequest.getDocumentPath(), recordUploadRequest.getHeaders(), recordUploadRequest.getHash(),
          recordUploadRequest.getIndexEventId());
      recordsSemanticSearchRestClient.uploadMetadataToPresignedUrl(recordUploadRequest.getPresignedUrl(),
          recordUploadRequest.getMetadataFilePath(), recordUploadRequest.getHeaders());
      // The local files are deleted only after both upload calls have returned.
      new File(recordUploadRequest.getDocumentPath()).delete();
      new File(recordUploadRequest.getMetadataFilePath()).delete();
    }
  }


  public boolean isInterrupted() {
    return Thread.currentThread().isInterrupted();
  }
}
