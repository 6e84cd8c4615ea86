package com.garlevel.zpassword.d;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlevel.zpassword.R;

import java.io.File;
import java.util.List;

/**
 * Shows each entry's name with a folder or file icon.
 */
public class FileListAdapter extends ArrayAdapter<File> {

    public FileListAdapter(@NonNull Context context, List<File> filesList) {
        super(context, R.layout.explorer_adapter, filesList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused; inflating with a null parent drops the layout root's
            // layout params.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.explorer_adapter,null);
        }

        File file = getItem(position);
        ImageView imageType  = (ImageView) convertView.findViewById(R.id.type_item);
        TextView textName = (TextView) convertView.findViewById(R.id.name_item);

        // A null item leaves a recycled row showing its previous contents.
        if (file != null) {
            textName.setText(file.getName());

            if (file.isDirectory()) {
                imageType.setImageResource(R.drawable.ic_folder_black_24dp);
            }
            else {
                imageType.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
            }
        }

        return convertView;
    }
}
