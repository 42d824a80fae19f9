/*
 * Yields one response per call; EndpointRecursiveAction keeps calling until null.
 */
package com.qualeria.readers;

import com.qualeria.readers.remote.JsonResponse;

public interface IEndpointReader {

    JsonResponse execute() throws Exception;

}
