# Builds the two JNI libraries into target/native; Maven runs it in the compile phase.
OUT = target/native
CFLAGS = -shared -fPIC -O2 -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux

all: $(OUT)/libpdsapi.so $(OUT)/libsapi.so

$(OUT)/libpdsapi.so: src/main/c/httpapi.c src/main/c/sshapi.c src/main/c/jnihelp.h
	mkdir -p $(OUT)
	gcc $(CFLAGS) -o $@ src/main/c/httpapi.c src/main/c/sshapi.c -lssh2

$(OUT)/libsapi.so: src/main/c/libuploaddownload.c src/main/c/nfsclient.c src/main/c/jnihelp.h
	mkdir -p $(OUT)
	gcc $(CFLAGS) -o $@ src/main/c/libuploaddownload.c src/main/c/nfsclient.c -lcurl -lnfs
