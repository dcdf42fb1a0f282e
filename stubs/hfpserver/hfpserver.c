/*
 * Stand-in for the HFP server, the modem program that drives the HF radio through audio.
 * The real server is not rebuilt here. This one only binds the abstract datagram sockets
 * <package>.rx.in (commands) and <package>.gps.in (GPS lines), prints every datagram it gets
 * on standard output, and exits 0 after printing the exit command.
 * Usage: libhfpserver.so <package id> <data folder>
 */
#include <stdio.h>
#include <string.h>
#include <stddef.h>
#include <unistd.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <sys/un.h>

static int bind_abstract(const char *pkg, const char *suffix)
{
    struct sockaddr_un addr;
    int fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    int n;

    if (fd < 0) return -1;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    n = snprintf(addr.sun_path + 1, sizeof(addr.sun_path) - 1, "%s%s", pkg, suffix);
    if (bind(fd, (struct sockaddr *)&addr, (socklen_t)(offsetof(struct sockaddr_un, sun_path) + 1 + n)) < 0) {
        perror("bind");
        close(fd);
        return -1;
    }
    return fd;
}

int main(int argc, char **argv)
{
    const char *pkg = argc > 1 ? argv[1] : "ru.pelrevel.nogg.hfpgate";
    int cmd = bind_abstract(pkg, ".rx.in");
    int gps = bind_abstract(pkg, ".gps.in");
    char buf[1024];

    if (cmd < 0 || gps < 0) return 1;
    setvbuf(stdout, NULL, _IOLBF, 0);
    printf("hfpserver: listening, data folder %s\n", argc > 2 ? argv[2] : "");
    for (;;) {
        fd_set fds;
        int fd;
        ssize_t n;

        FD_ZERO(&fds);
        FD_SET(cmd, &fds);
        FD_SET(gps, &fds);
        if (select((cmd > gps ? cmd : gps) + 1, &fds, NULL, NULL, NULL) < 0) return 1;
        fd = FD_ISSET(cmd, &fds) ? cmd : gps;
        n = recv(fd, buf, sizeof(buf) - 1, 0);
        if (n < 0) return 1;
        buf[n] = 0;
        printf("%s: %s\n", fd == cmd ? "cmd" : "gps", buf);
        if (fd == cmd && strcmp(buf, "ru.pelrevel.hfpgate.cmd.exit") == 0) return 0;
    }
}
