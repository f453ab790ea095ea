"use strict";
// Shows the camera preview until a snap or a picked photo is drawn to the canvas; Save and Share
// hand that canvas to the app as a JPEG data URL through window.MySnapAndroid.
const preview = document.getElementById("preview");
const photo = document.getElementById("photo");
const status = document.getElementById("status");
const snap = document.getElementById("snap");
const pick = document.getElementById("pick");
const save = document.getElementById("save");
const share = document.getElementById("share");

function say(text) {
  status.textContent = text;
  status.hidden = false;
}

function showPhoto(source, width, height) {
  photo.width = width;
  photo.height = height;
  photo.getContext("2d").drawImage(source, 0, 0, width, height);
  photo.hidden = false;
  preview.hidden = true;
  save.disabled = share.disabled = false;
}

function showCamera() {
  photo.hidden = true;
  preview.hidden = false;
  save.disabled = share.disabled = true;
}

Promise.resolve()
  .then(() => navigator.mediaDevices.getUserMedia({ video: true }))
  .then((stream) => { preview.srcObject = stream; })
  .catch(() => {
    snap.disabled = true;
    say("No camera: pick a photo instead");
  });

snap.onclick = () => {
  if (preview.videoWidth) showPhoto(preview, preview.videoWidth, preview.videoHeight);
};

pick.onchange = () => {
  const file = pick.files[0];
  pick.value = "";
  if (!file) return;
  createImageBitmap(file)
    .then((image) => showPhoto(image, image.width, image.height))
    .catch(() => say("Couldn’t open photo"));
};

const jpeg = () => photo.toDataURL("image/jpeg", 0.92);
save.onclick = () => window.MySnapAndroid.saveJpeg(jpeg());
share.onclick = () => window.MySnapAndroid.shareJpeg(jpeg());

// MainActivity asks this on back: true keeps the app open after returning to the camera.
window.mySnapBack = () => {
  if (photo.hidden) return false;
  showCamera();
  return true;
};
