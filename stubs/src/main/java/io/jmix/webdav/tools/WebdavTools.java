package io.jmix.webdav.tools;

import io.jmix.core.common.util.URLEncodeUtils;
import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavInternalServerErrorException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.Supplier;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.springframework.stereotype.Component;
import org.springframework.util.function.ThrowingFunction;

/**
 * Stand-in for the WebDAV core module's helpers: DAV: elements, names, hashes and dates.
 */
@Component
public class WebdavTools {

    public static final Namespace DAV_NAMESPACE = Namespace.get("D", "DAV:");

    public Element createElement(String name) {
        return createElement(name, DAV_NAMESPACE);
    }

    public Element createElement(String name, Namespace namespace) {
        return DocumentHelper.createElement(QName.get(name, namespace));
    }

    public String decodeFileName(String fileName) {
        return URLEncodeUtils.decodeUtf8(fileName);
    }

    public <T> String calculateSha1Hex(T source, ThrowingFunction<T, InputStream> opener) {
        try (InputStream inputStream = opener.applyWithException(source)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            inputStream.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            throw new WebdavInternalServerErrorException(WebdavCause.FILE_STORAGE_EXCEPTION, e);
        }
    }

    public <T> T getOrDefault(Supplier<T> value, Supplier<T> defaultValue) {
        return Optional.ofNullable(value.get()).orElseGet(defaultValue);
    }

    public String printDateAsRfc(Date date) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
    }
}
