package io.jmix.webdav.service;

import io.jmix.core.security.UserRepository;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

/**
 * Stand-in for the WebDAV core module's digest user source: each user of the UserRepository with
 * the hex MD5 of username:webdav:password as its password. The repository keeps the passwords as
 * {noop} plain text.
 */
@Service
public class WebdavUserDetailsService implements UserDetailsService {

    protected UserRepository userRepository;

    public WebdavUserDetailsService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        UserDetails user = userRepository.loadUserByUsername(username);
        String password = StringUtils.removeStart(user.getPassword(), "{noop}");
        String digest = DigestUtils.md5DigestAsHex((username + ":webdav:" + password).getBytes(StandardCharsets.UTF_8));
        return User.withUserDetails(user).password(digest).build();
    }
}
