/*
 * Opens the Spring context from applicationContext.xml, then stores each file named on the command
 * line and prints the outcome. A file whose lowercased extension is in
 * ImageUtilsV2.IMAGE_EXTENSIONS_SETS goes through saveImage, and any other file goes through
 * uploadFileByFile. Both get an in-memory MockMultipartFile built from the file's bytes.
 */
package com.raltero.uhomecp.app.core;

import com.raltero.uhomecp.app.core.dto.UploadedFile;
import com.raltero.uhomecp.app.core.service.CommonService;
import com.raltero.uhomecp.app.core.utils.ImageUtilsV2;
import com.raltero.uhomecp.utils.JacksonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 启动：打开 Spring 上下文（含图片压缩消费者），按命令行逐个上传文件，然后持续消费直到进程被停止
 */
public class Application {

    public static void main(String[] args) throws IOException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        // The hook closes the context when the JVM exits, so its beans are shut down with the
        // process.
        context.registerShutdownHook();
        CommonService commonService = context.getBean(CommonService.class);
        for (String path : args) {
            File file = new File(path);
            // Reads the whole file into memory. A missing or unreadable path throws IOException,
            // which ends main before the remaining arguments are handled. The content type is left
            // null.
            MockMultipartFile upload = new MockMultipartFile("file", file.getName(), null, Files.readAllBytes(file.toPath()));
            // For "Photo.JPG" the extension becomes "jpg". A name without a dot yields an empty
            // extension and so takes the plain file path.
            UploadedFile uploadedFile = ImageUtilsV2.IMAGE_EXTENSIONS_SETS.contains(StringUtils.lowerCase(FilenameUtils.getExtension(file.getName())))
                    ? ImageUtilsV2.saveImage(upload, null) : ImageUtilsV2.uploadFileByFile(file.getName(), upload);
            // Prints the result as JSON, including the error field when storing failed.
            System.out.println(JacksonUtil.objectToJackson(uploadedFile));
            // The url is relative to the upload root, so the public address is the access root
            // path followed by it. A result without a url gets only the JSON line.
            if (uploadedFile.getUrl() != null) {
                System.out.println(commonService.getAccessRootPath() + uploadedFile.getUrl());
            }
        }
    }
}
