/*
 * Turns WebDAV exceptions thrown by the controllers covered by the advice annotation into HTTP
 * error responses. Each handler picks a status for its exception types and passes it to
 * internalHandlerWebdavException, which writes the exception itself as an XML body. The one
 * exception is a plain SecurityException, which gets a bare 401 with no body. The handlers keep no
 * state apart from the logger.
 */
package io.jmix.webdavrest;

import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavDocumentNotFoundException;
import io.jmix.webdav.exception.WebdavException;
import io.jmix.webdav.exception.WebdavIllegalRequestException;
import io.jmix.webdav.exception.WebdavIllegalResourcePathException;
import io.jmix.webdav.exception.WebdavParentDocumentCollectionNotFoundException;
import io.jmix.webdav.exception.WebdavResourceLockedException;
import io.jmix.webdav.exception.WebdavResourceNotLockedException;
import io.jmix.webdav.exception.WebdavResourceURIMappedException;
import io.jmix.webdav.exception.WebdavResourceUnLockException;
import io.jmix.webdav.exception.WebdavSecurityException;
import io.jmix.webdavrest.annotation.WebdavControllerAdvice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;

@WebdavControllerAdvice(basePackages = "io.jmix.webdavrest.controller",
        annotations = RequestMapping.class)
public class WebdavExceptionHandler {

    private Logger log = LoggerFactory.getLogger(WebdavExceptionHandler.class);

    @ExceptionHandler({ WebdavIllegalRequestException.class })
    public ResponseEntity<WebdavException> handleWebdavIllegalRequestException(WebdavException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.BAD_REQUEST);
    }

    /**
     * Two exception types share this handler, so both a missing document and an illegal resource
     * path come back as 404.
     */
    @ExceptionHandler({
            WebdavDocumentNotFoundException.class,
            WebdavIllegalResourcePathException.class
    })
    public ResponseEntity<WebdavException> handleWebdavResourceNotFoundException(WebdavException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler({ WebdavResourceLockedException.class })
    public ResponseEntity<WebdavException> handleWebdavResourceAlreadyLockedException(WebdavResourceLockedException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler({ WebdavResourceNotLockedException.class })
    public ResponseEntity<WebdavException> handleWebdavResourceNotLockedException(WebdavException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.CONFLICT);
    }

    @ExceptionHandler({ WebdavParentDocumentCollectionNotFoundException.class })
    public ResponseEntity<WebdavException> handleWebdavParentDocumentCollectionNotFoundException(WebdavException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.CONFLICT);
    }

    @ExceptionHandler({ WebdavResourceURIMappedException.class })
    public ResponseEntity<WebdavException> handleWebdavResourceURIMappedException(WebdavException ex) {
        // The status depends on the exception's cause rather than its type.
        // DOCUMENT_ALREADY_EXISTS gives 412 and every other cause gives 405.
        if (ex.getWebdavCause() == WebdavCause.DOCUMENT_ALREADY_EXISTS) {
            return internalHandlerWebdavException(ex, HttpStatus.PRECONDITION_FAILED);
        } else {
            return internalHandlerWebdavException(ex, HttpStatus.METHOD_NOT_ALLOWED);
        }
    }

    @ExceptionHandler({ WebdavResourceUnLockException.class })
    public ResponseEntity<WebdavException> handleWebdavResourceUnLockException(WebdavResourceUnLockException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler({ WebdavSecurityException.class })
    public ResponseEntity<WebdavException> handleWebdavSecurityException(WebdavSecurityException ex) {
        return internalHandlerWebdavException(ex, HttpStatus.UNAUTHORIZED);
    }

    /**
     * Catches any SecurityException, not only the WebDAV subtype, which is handled above with a
     * body. The response here carries only the 401 status.
     */
    @ExceptionHandler({ SecurityException.class })
    public ResponseEntity<WebdavException> handleSecurityException(SecurityException ex) {
        // Only the status and its reason phrase are logged, at error level. The exception's
        // message and stack trace are not.
        log.error("{} : {}", HttpStatus.UNAUTHORIZED, HttpStatus.UNAUTHORIZED.getReasonPhrase());
        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
    }

    /**
     * The shared response builder for the WebDAV handlers. It logs the cause and returns the given
     * status with the exception as an application/xml body.
     */
    protected ResponseEntity<WebdavException> internalHandlerWebdavException(WebdavException ex, HttpStatus status) {
        WebdavCause cause = ex.getWebdavCause();

        // The guard skips building the formatted message unless debug logging is on. The exception
        // is passed as the last argument so its stack trace is logged with it.
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s: %s", cause.getCode(), cause.getDescription()), ex);
        }
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_XML)
                .body(ex);
    }
}
